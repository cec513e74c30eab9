/*
 * Drives the downloader end to end under Robolectric against the loopback FileServer. Each test
 * serves seeded random bytes at a path and starts downloads with a Recorder as listener. It then
 * polls the main looper until the expected callback arrives and checks the file on disk, the
 * status, the error code and the reported events. Before every test, start relaunches the host
 * Activity and resets the server's delay. Downloads from all tests share one "dl" directory, so
 * each test uses its own file names. The static events list gathers every reportEvent call from
 * every test and is never cleared.
 */
package com.bytedance.hades.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bytedance.hades.downloader.api.Downloader;
import com.bytedance.hades.downloader.api.DownloaderDepend;
import com.bytedance.hades.downloader.api.data.DownloadConfig;
import com.bytedance.hades.downloader.api.data.DownloadErrorCode;
import com.bytedance.hades.downloader.api.data.DownloadInfo;
import com.bytedance.hades.downloader.api.data.DownloadMultiConfig;
import com.bytedance.hades.downloader.api.data.DownloadMultiInfo;
import com.bytedance.hades.downloader.api.data.DownloadStatus;
import com.bytedance.hades.downloader.api.data.ServerRegion;
import com.bytedance.hades.downloader.api.listener.IDownloadListener;
import com.bytedance.hades.downloader.api.listener.IDownloadMultiListener;
import com.bytedance.hades.downloader.impl.DownloaderImpl;
import com.bytedance.hades.downloader.impl.notification.DownloadConstant;
import com.bytedance.hades.downloader.impl.notification.NotificationService;
import com.bytedance.hades.downloader.impl.service.DownloadService;
import com.bytedance.hades.downloader.impl.settings.DownloadSetting;
import com.bytedance.hades.downloader.impl.util.AppStatusManager;
import com.bytedance.hades.downloader.impl.util.DownloadUtil;
import com.lanrevo.mobilehero.FileServer;
import com.lanrevo.mobilehero.Host;

import org.cocos2dx.plugin.Hades;
import org.cocos2dx.plugin.PluginWrapper;
import org.cocos2dx.plugin.ShadowShareWrapper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The downloader is a process-wide singleton, initialised once with the first app's context, so
 * these run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloaderTest {
    /**
     * Synchronized because reportEvent may be called from the downloader's threads; since it keeps
     * growing across tests, tests only check it for containment.
     */
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The run-wide FileServer from Host, so files registered by earlier tests stay served and only
     * chunkDelayMs is reset per test.
     */
    private FileServer server;
    private File dir;
    /**
     * Kept so a test can pause and stop the Activity to move the app into the background and later
     * bring it back.
     */
    private ActivityController<? extends Activity> launched;

    /**
     * Serves as both single and multi listener, recording each callback's name in arrival order
     * and whether any arrived off the main looper.
     */
    static class Recorder implements IDownloadListener, IDownloadMultiListener {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Volatile because the callback thread sets it and the test thread reads it.
         */
        volatile boolean offMainThread;

        private void on(String name) {
            // The |= makes the flag sticky: one callback off the main looper keeps it true for the
            // rest of the Recorder's life.
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            calls.add(name);
        }

        public void OnCancel(DownloadInfo info) { on("OnCancel"); }
        public void OnFail(DownloadInfo info) { on("OnFail"); }
        public void OnPause(DownloadInfo info) { on("OnPause"); }
        public void OnPrepare(DownloadInfo info) { on("OnPrepare"); }
        public void OnProgress(DownloadInfo info) { on("OnProgress"); }
        public void OnStart(DownloadInfo info) { on("OnStart"); }
        public void OnSuccess(DownloadInfo info) { on("OnSuccess"); }
        public void OnMultiCancel(DownloadMultiInfo info) { on("OnMultiCancel"); }
        public void OnMultiFail(DownloadMultiInfo info) { on("OnMultiFail"); }
        public void OnMultiPause(DownloadMultiInfo info) { on("OnMultiPause"); }
        public void OnMultiStart(DownloadMultiInfo info) { on("OnMultiStart"); }
        public void OnMultiSuccess(DownloadMultiInfo info) { on("OnMultiSuccess"); }
        public void OnMultiProgress(DownloadMultiInfo info) { on("OnMultiProgress"); }

        /**
         * Polls up to 300 rounds, idling the main looper each time so callbacks posted there run,
         * then sleeping 20 ms; after about 6 s it fails with the calls seen so far in the message.
         */
        void await(String name) throws InterruptedException {
            for (int i = 0; i < 300 && !calls.contains(name); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue(name + " in " + calls, calls.contains(name));
        }
    }

    /**
     * Answers with fixed ids, the given context and the settings string, and turns each reported
     * event into "event params" in the shared events list.
     */
    static DownloaderDepend depend(final Context context, final String setting) {
        return new DownloaderDepend() {
            public Context getContext() { return context; }
            public int getServerRegion() { return ServerRegion.VA; }
            public String getAppId() { return "1001"; }
            public String getDeviceId() { return "device-1"; }
            public String getAppChannel() { return "gp"; }
            public String getDownloadSetting() { return setting; }
            public void reportEvent(String event, JSONObject params) { events.add(event + " " + params); }
        };
    }

    /**
     * Runs before every test: Host.launch recreates the Activity, and the chunk delay goes back to
     * 0 because some tests leave it raised.
     */
    @Before
    public void start() throws Exception {
        launched = Host.launch();
        server = Host.fileServer();
        server.chunkDelayMs = 0;
        // Init runs only when the singleton isn't set up yet, so later tests reuse the first
        // test's depend and settings.
        if (!DownloaderImpl.isInitialized()) {
            Downloader.init(depend(RuntimeEnvironment.getApplication(), Host.downloadSetting()));
        }
        // The directory isn't created here; the downloader writes into it at the save path.
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl");
    }

    /**
     * Seeding Random with the size makes a given size yield the same bytes every run; the returned
     * array is what the downloaded file is compared with.
     */
    private byte[] serve(String path, int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        server.files.put(path, bytes);
        return bytes;
    }

    /**
     * Leaves the builder open so callers can add an MD5 or notification options before build();
     * recorder may be null when a multi listener takes the events.
     */
    private DownloadConfig.Builder config(String path, String name, Recorder recorder) {
        return new DownloadConfig.Builder(server.url(path)).setSavePath(dir.getPath()).setFileName(name)
                .setDownloadListener(recorder);
    }

    /** Downloads the pack and tells whether a notification showed while its batch ran. */
    private static boolean notifiedUntilTheBatchEnds(Hades hades) throws Exception {
        // Cleared first so the "Hades|5|" check below matches only this batch's results.
        ShadowShareWrapper.results.clear();
        hades.doHadesDownLoadAll();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        boolean shown = false;
        // Up to 300 rounds of 10 ms, idling the looper and OR-ing in whether any notification
        // exists, so a notification shown at any moment of the batch counts even if it is gone by
        // the end.
        for (int i = 0; i < 300 && !ShadowShareWrapper.results.toString().contains("Hades|5|"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shown |= !shadowOf(manager).getAllNotifications().isEmpty();
            Thread.sleep(10);
        }
        assertTrue(ShadowShareWrapper.results.toString().contains("Hades|5|"));
        return shown;
    }

    /**
     * Named so that ascending order runs it before the other a_ test, while the downloader is
     * still fresh from start.
     */
    @Test
    public void a_appIsInFrontAtLaunchSoPackNotificationsWaitForTheBackground() throws Exception {
        assertEquals(AppStatusManager.AppStatus.FOREGROUND, AppStatusManager.getInstance().getAppStatus());
        serve("/big/data.bin", 81920);
        // The pack's index, served as UTF-8 text, names data.bin for Hades to fetch.
        server.files.put("/big/index.txt", "data.bin 52428800 00000000000000000000000000000000\n".getBytes("UTF-8"));
        // 81920 bytes in 8192-byte chunks is 10 chunks, so each fetch takes at least 400 ms and
        // spans many polling rounds.
        server.chunkDelayMs = 40;
        Hades hades = (Hades) PluginWrapper.initPlugin(Hades.class.getName());
        hades.doHadesInit(new JSONObject().put("tgrp_url", server.url("/big/index.txt"))
                .put("tgrp_path", new File(dir, "tgrp").getPath()).put("tgrp_appId", "1001").put("tgrp_channel", "gp")
                .put("tgrp_deviceId", "d1").put("tgrp_backUpHosts", ""));
        // Waits up to 300 rounds of 10 ms for Hades to report that its init has finished before
        // starting a batch.
        for (int i = 0; i < 300 && !hades.isbInitOK(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        hades.setDownLoadSpeed(new JSONObject("{\"RetryTime\":\"0\"}"));
        // With the Activity resumed, the app is in the foreground and the whole batch runs without
        // a notification.
        assertFalse(notifiedUntilTheBatchEnds(hades));

        // Pausing and stopping the only Activity makes AppStatusManager report BACKGROUND, and the
        // next batch must then show a notification.
        launched.pause().stop();
        assertEquals(AppStatusManager.AppStatus.BACKGROUND, AppStatusManager.getInstance().getAppStatus());
        assertTrue(notifiedUntilTheBatchEnds(hades));
        // Restores the foreground so later tests see the app as it was at launch.
        launched.start().resume();
        assertEquals(AppStatusManager.AppStatus.FOREGROUND, AppStatusManager.getInstance().getAppStatus());
        hades.disposeHadesService();
    }

    @Test
    public void a_downloadsAFileWithListenerEventsOnTheMainThread() throws Exception {
        byte[] bytes = serve("/a.bin", 100000);
        Recorder recorder = new Recorder();
        // A positive id is the handle for every later query about this download.
        int id = Downloader.getInstance().download(config("/a.bin", "a.bin", recorder).build());
        assertTrue(id > 0);
        recorder.await("OnSuccess");
        // Prepare comes before Start; progress and success follow in some order after them.
        assertEquals(Arrays.asList("OnPrepare", "OnStart"), recorder.calls.subList(0, 2));
        assertTrue(recorder.calls.contains("OnProgress"));
        // Every callback, whichever thread did the work, was delivered on the main looper.
        assertFalse(recorder.offMainThread);
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "a.bin").toPath()));
        DownloadInfo info = Downloader.getInstance().getDownloadInfo(id);
        assertEquals(DownloadStatus.SUCCEED, info.getStatus());
        assertEquals(100000, info.getCurBytes());
        assertEquals(100000, info.getTotalBytes());

        // A path the server doesn't know (404) and a download with an MD5 set run side by side to
        // check both failure paths.
        Recorder missing = new Recorder();
        int failed = Downloader.getInstance().download(config("/missing.bin", "m.bin", missing).build());
        Recorder corrupt = new Recorder();
        int bad = Downloader.getInstance().download(config("/a.bin", "bad.bin", corrupt)
                .setMd5("00000000000000000000000000000000").build());
        missing.await("OnFail");
        corrupt.await("OnFail");
        // The extra wait and idle give a second OnFail time to arrive before the counts below, so
        // a duplicate would be caught.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Collections.frequency(missing.calls, "OnFail"));
        assertEquals(1, Collections.frequency(corrupt.calls, "OnFail"));
        assertEquals(DownloadErrorCode.ERROR_HTTP_404, Downloader.getInstance().getDownloadInfo(failed).getErrCode());
        assertEquals(DownloadErrorCode.ERROR_MD5_INVALID, Downloader.getInstance().getDownloadInfo(bad).getErrCode());
        // A download that fails the digest check leaves no file under its name.
        assertFalse(new File(dir, "bad.bin").exists());
        // The URL's host is "localhost", so the downloader resolves it through HTTP-DNS and
        // reports this event.
        assertTrue(events.toString().contains("download_http_dns"));
    }

    @Test
    public void b_pausedDownloadResumesAndCancelRemovesFiles() throws Exception {
        byte[] bytes = serve("/big.bin", 400000);
        // At 5 ms per chunk, 400000 bytes take 49 chunks, at least 245 ms, so the pause lands
        // mid-download.
        server.chunkDelayMs = 5;
        Recorder recorder = new Recorder();
        int id = Downloader.getInstance().download(config("/big.bin", "big.bin", recorder).build());
        recorder.await("OnProgress");
        Downloader.getInstance().pause(id);
        recorder.await("OnPause");
        assertFalse(Downloader.getInstance().isDownloading(id));
        long paused = Downloader.getInstance().getDownloadInfo(id).getCurBytes();
        // A count strictly between 0 and the full length shows a partial file was kept to resume
        // from.
        assertTrue(paused > 0 && paused < bytes.length);
        server.chunkDelayMs = 0;
        // Resuming sends a Range request; FileServer answers with 206 from that offset, and the
        // byte-for-byte match below shows the pieces joined correctly.
        Downloader.getInstance().start(id);
        recorder.await("OnSuccess");
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "big.bin").toPath()));

        server.chunkDelayMs = 5;
        Recorder cancelled = new Recorder();
        // Same source under another name, so this cancel doesn't touch big.bin.
        int other = Downloader.getInstance().download(config("/big.bin", "gone.bin", cancelled).build());
        cancelled.await("OnProgress");
        Downloader.getInstance().cancel(other, false);
        cancelled.await("OnCancel");
        // Cancelling an unfinished download with false removes its .part temp file.
        assertFalse(new File(dir, "gone.bin.part").exists());
        // For a finished download, cancel with false keeps the file and cancel with true deletes
        // it.
        Downloader.getInstance().cancel(id, false);
        assertTrue(new File(dir, "big.bin").exists());
        Downloader.getInstance().cancel(id, true);
        assertFalse(new File(dir, "big.bin").exists());
    }

    @Test
    public void c_multiDownloadReportsToTheMultiListener() throws Exception {
        List<DownloadConfig> configs = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            // Sizes 30000, 60000 and 90000 bytes, checked one by one after the batch.
            serve("/m" + i + ".bin", 30000 * i);
            // A null listener per file, since the batch reports through the multi listener.
            configs.add(config("/m" + i + ".bin", "m" + i + ".bin", null).build());
        }
        Recorder recorder = new Recorder();
        DownloadMultiConfig multi = new DownloadMultiConfig.Builder(configs).setDownloadMultiListener(recorder).build();
        int id = Downloader.getInstance().downloadMulti(multi);
        recorder.await("OnMultiSuccess");
        assertEquals("OnMultiStart", recorder.calls.get(0));
        assertTrue(recorder.calls.contains("OnMultiProgress"));
        for (int i = 1; i <= 3; i++) {
            assertEquals(30000 * i, new File(dir, "m" + i + ".bin").length());
        }
        // The same config object maps back to the id the batch got.
        assertEquals(id, Downloader.getInstance().getMultiDownloadId(multi));
        assertEquals(3, Downloader.getInstance().getDownloadMultiInfo(id).getDownloadedFilesCount());

        serve("/slow.bin", 400000);
        server.chunkDelayMs = 5;
        Recorder failing = new Recorder();
        // One slow member and one missing member, so the batch fails while the slow file is still
        // running.
        int broken = Downloader.getInstance().downloadMulti(new DownloadMultiConfig.Builder(Arrays.asList(
                config("/slow.bin", "slow.bin", null).build(), config("/none.bin", "none.bin", null).build()))
                .setDownloadMultiListener(failing).build());
        failing.await("OnMultiFail");
        // After the wait, the last callback must still be OnMultiFail: the slow member sends no
        // later batch event that overrides the failure.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OnMultiFail", failing.calls.get(failing.calls.size() - 1));
        assertEquals(DownloadStatus.FAILED, Downloader.getInstance().getDownloadMultiInfo(broken).getStatus());
        // Passing true also removes files the failed batch left behind.
        Downloader.getInstance().cancel(broken, true);
    }

    @Test
    public void d_notificationShowsProgressPausesWithResumeAndKeepsTheServiceInFront() throws Exception {
        serve("/n.bin", 800000);
        // 800000 bytes at 20 ms per chunk is 98 chunks, about 2 s, long enough to check the
        // service and notification while it runs.
        server.chunkDelayMs = 20;
        Context context = DownloaderImpl.getInstance().appContext;
        Recorder recorder = new Recorder();
        int id = Downloader.getInstance().download(config("/n.bin", "n.bin", recorder)
                .setShowNotification(true).setNotificationName("Pack").build());
        recorder.await("OnPrepare");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        // The downloader asks to start DownloadService; Robolectric only records the intent, so
        // the test creates the service from that intent itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, started).create();
        ShadowService shadowService = shadowOf(service.get());
        // Polls up to 50 rounds until the service has gone to the foreground with a notification
        // whose id is the download id.
        for (int i = 0; i < 50 && shadowService.getLastForegroundNotificationId() != id; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
        assertEquals(id, shadowService.getLastForegroundNotificationId());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(id));

        Downloader.getInstance().pause(id);
        recorder.await("OnPause");
        // Building a PendingIntent with the same request code (the id) and action, FLAG_NO_CREATE
        // returns the one the notification registered instead of a new one.
        Intent button = new Intent(context, NotificationService.class).setAction(DownloadConstant.ACTION_CLICK_BTN);
        PendingIntent resume = PendingIntent.getService(context, id, button, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        Intent click = shadowOf(resume).getSavedIntent();
        // The button's status extra is PAUSED, so a click on it means resume.
        assertEquals(DownloadStatus.PAUSED, click.getIntExtra(DownloadConstant.EXTRA_STATUS, 0));
        server.chunkDelayMs = 0;
        // Delivering the click to NotificationService resumes the download; the server delay is
        // off so it finishes quickly.
        Robolectric.buildService(NotificationService.class, click).create().startCommand(0, 1);
        recorder.await("OnSuccess");
        Notification done = shadowOf(manager).getNotification(id);
        assertNotNull(done);
        // On success the notification stays posted, but the service has left the foreground.
        assertTrue(shadowService.isForegroundStopped());
    }

    @Test
    public void e_settingsAndErrorCodesAndSelfInit() throws Exception {
        assertEquals(1, DownloadSetting.getInstance().optInt("httpdns_strategy", 1));
        assertEquals(Host.HTTPDNS_ACCOUNT, DownloadSetting.getInstance().optString("httpdns_account_id", ""));
        // A global settings update given as a JSON string is accepted and then read back through
        // DownloadSetting.
        assertTrue(DownloaderImpl.getInstance().updateGlobalSetting("{\"show_notification\":true,\"thread_core\":0}"));
        assertTrue(DownloadSetting.getInstance().optBool("show_notification", false));
        // parseIOException maps FileNotFoundException to the 404 code and MalformedURLException to
        // the invalid-URL code, whatever the message.
        assertEquals(DownloadErrorCode.ERROR_HTTP_404, DownloadUtil.parseIOException(new FileNotFoundException("x")));
        assertEquals(DownloadErrorCode.ERROR_URL_INVALID, DownloadUtil.parseIOException(new MalformedURLException("x")));

        // The instance is nulled so selfInit builds a new one from its JSON string; the first is
        // kept to be restored.
        DownloaderImpl first = DownloaderImpl.instance;
        DownloaderImpl.instance = null;
        try {
            org.robolectric.util.ReflectionHelpers.callStaticMethod(DownloaderImpl.class, "selfInit",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(Object.class, RuntimeEnvironment.getApplication()),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class,
                            "{\"appId\":\"2002\",\"appChannel\":\"ios\",\"deviceId\":\"d9\",\"serverRegion\":2,\"downloadSetting\":"
                                    + JSONObject.quote(Host.downloadSetting()) + "}"));
            DownloaderImpl self = DownloaderImpl.getInstance();
            assertNotEquals(first, self);
            assertEquals("2002", self.depend.getAppId());
            // The serverRegion 2 in the JSON comes back from the depend as ServerRegion.SG.
            assertEquals(ServerRegion.SG, self.depend.getServerRegion());
        } finally {
            DownloaderImpl.instance = first;
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(first, "globalInit",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, ""),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, ""),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, ""),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, ""),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, ""),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, ""),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, ""),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, Host.downloadSetting()),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 1),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, ""),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, ""),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 0));
        }
    }
}
