/*
 * Robolectric tests for the Hades plugin around the TGRP downloader. Each test serves a three-file
 * pack and its index from the host's file server, creates the plugin and inits it against that
 * index. It then drives downloads while polling the shared result list for "Hades|code|..."
 * reports. Code 4 marks init success and a batch start with its byte total, 0 marks each finished
 * file, and 5 marks a batch end or an init failure. @After releases the downloader of the current
 * plugin so the next test starts clean.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bytedance.hades.downloader.impl.DownloaderImpl;
import com.bytedance.hades.tgrp.api.ResInfo;
import com.bytedance.hades.tgrp.api.TGRPDownloader;
import com.bytedance.hades.tgrp.api.TGRPResCheckListener;
import com.bytedance.hades.tgrp.api.TGRPService;
import com.lanrevo.mobilehero.FileServer;
import com.lanrevo.mobilehero.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The TGRP service and its packs are process-wide, so these run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HadesTest {
    /**
     * Pack files, served under /pack/. File i holds 20000*(i+1) random bytes, so 20000, 40000 and
     * 60000, which makes 120000 in all.
     */
    private static final String[] PATHS = {"a.png", "b.png", "ui/c.png"};
    /**
     * Label suffix for each index line. A non-empty one begins with the space that separates it
     * from the md5, so a.png is labelled start, b.png has no label, and ui/c.png is labelled ui
     * and start.
     */
    private static final String[] LABELS = {" start", "", " ui,start"};
    private FileServer server;
    private Hades hades;
    private File dir;
    /**
     * Hex MD5 of each served file, in PATHS order, which each per-file result must carry.
     */
    private final List<String> md5s = new ArrayList<>();

    @Before
    public void start() throws Exception {
        Host.launch();
        server = Host.fileServer();
        // Chunks are sent without delay by default; later tests raise this to slow a download down
        // enough to pause it.
        server.chunkDelayMs = 0;
        StringBuilder index = new StringBuilder();
        for (int i = 0; i < PATHS.length; i++) {
            byte[] bytes = new byte[20000 * (i + 1)];
            // Seeding Random with i gives each file the same content on every run.
            new Random(i).nextBytes(bytes);
            server.files.put("/pack/" + PATHS[i], bytes);
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                md5.append(String.format("%02x", b));
            }
            md5s.add(md5.toString());
            // Each index line reads path, size, md5 and the optional labels, separated by spaces,
            // e.g. "b.png 40000 <md5>".
            index.append(PATHS[i]).append(' ').append(bytes.length).append(' ').append(md5).append(LABELS[i]).append('\n');
        }
        server.files.put("/pack/index.txt", index.toString().getBytes("UTF-8"));
        ShadowShareWrapper.results.clear();
        hades = (Hades) PluginWrapper.initPlugin(Hades.class.getName());
        // The download root passed as tgrp_path; downloaded files are expected under its cache
        // subfolder.
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tgrp");
    }

    @After
    public void release() {
        // Skips the release when init never set a downloader.
        if (hades.tgrpDownloader != null) {
            TGRPService.getInstance().release(hades.tgrpDownloader);
        }
    }

    /**
     * Init settings that point tgrp_url at the given path on the test server, with
     * tgrp_backUpHosts left empty.
     */
    private JSONObject init(String indexPath) throws Exception {
        return new JSONObject().put("tgrp_url", server.url(indexPath)).put("tgrp_path", dir.getPath())
                .put("tgrp_appId", "1001").put("tgrp_channel", "gp").put("tgrp_deviceId", "d1")
                .put("tgrp_backUpHosts", "");
    }

    /**
     * Polls up to 400 rounds of 20 ms, about 8 s, idling the main looper each round so callbacks
     * posted there run. It returns the first result with the prefix, minus
     * "org.cocos2dx.plugin.Hades|". The list is locked while scanned since download work may add
     * to it. On timeout it throws an AssertionError listing all results.
     */
    private static String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (ShadowShareWrapper.results) {
                for (String result : ShadowShareWrapper.results) {
                    if (result.startsWith("org.cocos2dx.plugin.Hades|" + prefix)) {
                        return result.substring("org.cocos2dx.plugin.Hades|".length());
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError(prefix + " not in " + ShadowShareWrapper.results);
    }

    /**
     * Collects every matching result at once, without waiting and keeping the class part, so it
     * only sees what has already arrived.
     */
    private List<String> results(String prefix) {
        List<String> found = new ArrayList<>();
        synchronized (ShadowShareWrapper.results) {
            for (String result : ShadowShareWrapper.results) {
                if (result.startsWith("org.cocos2dx.plugin.Hades|" + prefix)) {
                    found.add(result);
                }
            }
        }
        return found;
    }

    @Test
    public void a_initThenDownloadAllSendsEachFileWithItsPathAndMd5() throws Exception {
        hades.doHadesInit(init("/pack/index.txt"));
        assertEquals("4|onInitSuccess", await("4|onInitSuccess"));
        assertTrue(hades.isbInitOK());

        hades.doHadesDownLoadAll();
        // A batch end reads "5|<batch>", and dropping the first two characters leaves the batch
        // id. The start report of that batch must be "4|<batch>|0|120000", ending in the total of
        // all three files.
        String end = await("5|");
        String batch = end.substring(2);
        assertEquals("4|" + batch + "|0|120000", await("4|" + batch + "|"));
        // One "0|" result per file, each carrying batch, path and md5 in that order, and each file
        // is on disk in full under cache/.
        List<String> files = results("0|");
        assertEquals(3, files.size());
        for (int i = 0; i < PATHS.length; i++) {
            assertTrue(files.toString(), files.toString().contains(batch + "|" + PATHS[i] + "|" + md5s.get(i) + "|"));
            assertEquals(20000 * (i + 1), new File(dir, "cache/" + PATHS[i]).length());
        }

        // With every file already cached, a second download-all reports nothing, even after a wait
        // and a looper idle.
        ShadowShareWrapper.results.clear();
        hades.doHadesDownLoadAll();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowShareWrapper.results.toString(), ShadowShareWrapper.results.isEmpty());
    }

    @Test
    public void b_listDownloadFetchesOnlyTheKnownPathsGiven() throws Exception {
        hades.doHadesInit(init("/pack/index.txt"));
        await("4|onInitSuccess");
        // zzz.png is not in the index, so only b.png is fetched. The batch id is stored under the
        // tag given as Param2 and is read back with getValue.
        hades.doHadesDownLoadList(new JSONObject("{\"Param1\":\"b.png,zzz.png\",\"Param2\":\"t1\",\"Param3\":\"2\"}"));
        String batch = await("5|").substring(2);
        assertEquals(batch, hades.getValue("t1"));
        assertEquals(1, results("0|").size());
        assertTrue(new File(dir, "cache/b.png").exists());
        assertFalse(new File(dir, "cache/a.png").exists());

        // Two list calls before either task runs: each batch keeps its own list.
        List<Runnable> queued = new ArrayList<>();
        // The AsyncTask executor is replaced by a list so both list calls queue up before either
        // runs. Running them afterwards shows that each batch fetches its own path and not just
        // the last one given.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        hades.doHadesDownLoadList(new JSONObject("{\"Param1\":\"a.png\",\"Param2\":\"t6\",\"Param3\":\"1\"}"));
        hades.doHadesDownLoadList(new JSONObject("{\"Param1\":\"ui/c.png\",\"Param2\":\"t7\",\"Param3\":\"1\"}"));
        for (Runnable task : queued) {
            task.run();
        }
        await("5|" + hades.getValue("t6"));
        await("5|" + hades.getValue("t7"));
        assertEquals(20000, new File(dir, "cache/a.png").length());
        assertEquals(60000, new File(dir, "cache/ui/c.png").length());
    }

    @Test
    public void c_pausedBatchResumesAndSpeedSettingsReachTheEngine() throws Exception {
        hades.doHadesInit(init("/pack/index.txt"));
        await("4|onInitSuccess");
        ShadowLog.clear();
        // MaxParallelCount may be fractional text: 2.7 reaches the engine as 2, as the TgrpEngine
        // log shows.
        assertTrue(hades.setDownLoadSpeed(new JSONObject("{\"MaxParallelCount\":\"2.7\",\"ThrottleNetSpeed\":\"0\"}")));
        assertTrue(ShadowLog.getLogsForTag("TgrpEngine").toString().contains("max parallel count 2"));

        // Slow chunks keep the batch running long enough for the pause to take hold before it
        // ends.
        server.chunkDelayMs = 40;
        ShadowShareWrapper.results.clear();
        hades.doHadesDownLoadAll();
        // After the clear, the first "4|" result is this batch's start, "4|<batch>|...", so its
        // second field is the id.
        String started = await("4|");
        int batch = Integer.parseInt(started.split("\\|")[1]);
        hades.pauseHadesDownload(batch);
        // After a pause the engine reports no downloading batch (-1) and no end is reported.
        // Resuming at full speed then finishes the same batch id.
        awaitIdle(batch);
        assertEquals(-1, hades.tgrpDownloader.getDownloadingBatchId());
        assertTrue(results("5|").isEmpty());
        server.chunkDelayMs = 0;
        hades.resumeHadesDownload(batch);
        assertEquals("5|" + batch, await("5|"));
        assertTrue(hades.tgrpDownloader.isResFileCorrect("ui/c.png"));
        hades.unregisterBatchListener(batch);

        // Twenty rounds delete the cached files and pause and resume each new batch at once, with
        // 1 ms chunk delays. Each round must still end the batch with b.png correct. awaitIdle
        // lets the engine leave the batch before the next round starts.
        server.chunkDelayMs = 1;
        for (int round = 0; round < 20; round++) {
            for (String path : PATHS) {
                new File(dir, "cache/" + path).delete();
            }
            ShadowShareWrapper.results.clear();
            hades.doHadesDownLoadAll();
            int again = Integer.parseInt(await("4|").split("\\|")[1]);
            hades.pauseHadesDownload(again);
            hades.resumeHadesDownload(again);
            await("5|" + again);
            assertTrue(ShadowShareWrapper.results.toString(), hades.tgrpDownloader.isResFileCorrect("b.png"));
            awaitIdle(again);
        }
    }

    /**
     * Waits up to 200 rounds of 20 ms, about 4 s, while the engine still reports this batch as
     * downloading. On timeout it returns without failing, so callers assert the state themselves.
     */
    private void awaitIdle(int batch) throws InterruptedException {
        for (int i = 0; i < 200 && hades.tgrpDownloader.getDownloadingBatchId() == batch; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void d_unreadableIndexFailsAndAMissingKeyStartsNothingAndDisposeReleases() throws Exception {
        // An index the server does not have makes init end with a "5|" result containing "index
        // not readable", and init stays not OK.
        hades.doHadesInit(init("/pack/missing.txt"));
        assertTrue(await("5|").contains("index not readable"));
        assertFalse(hades.isbInitOK());
        // A request error whose text has quotes still reaches the engine as readable JSON.
        ShadowShareWrapper.results.clear();
        // Port 99999 is out of range, so the request fails before any connection. The quoted port
        // in the exception text must come through intact.
        hades.doHadesInit(init("/pack/index.txt").put("tgrp_url", "http://127.0.0.1:99999/pack/index.txt"));
        String failed = await("5|");
        assertTrue(failed, failed.startsWith("5|index not readable: java.lang.IllegalArgumentException: Invalid URL port: \"99999\""));
        // Releases this downloader by hand, because the hades field is replaced below and @After
        // would only release the new one.
        release();

        // Without tgrp_url, init reports nothing at all and stays not OK, even after a wait and a
        // looper idle. setDownLoadSpeed still returns true before init.
        Hades other = (Hades) PluginWrapper.initPlugin(Hades.class.getName());
        JSONObject noUrl = init("/pack/index.txt");
        noUrl.remove("tgrp_url");
        ShadowShareWrapper.results.clear();
        other.doHadesInit(noUrl);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowShareWrapper.results.isEmpty());
        assertFalse(other.isbInitOK());
        // Speed settings before init, or a value that is no number, are caught.
        assertTrue(other.setDownLoadSpeed(new JSONObject("{\"MaxParallelCount\":\"2\"}")));

        hades = other;
        hades.doHadesInit(init("/pack/index.txt"));
        await("4|onInitSuccess");
        // A RetryTime that is no number still returns true.
        assertTrue(hades.setDownLoadSpeed(new JSONObject("{\"RetryTime\":\"often\"}")));
        hades.doHadesDownLoadList(new JSONObject("{\"Param1\":\"a.png\",\"Param2\":\"t2\",\"Param3\":\"1\"}"));
        await("5|");
        // After dispose the tag lookup gives an empty string and the downloader is no longer
        // inited.
        hades.disposeHadesService();
        assertEquals("", hades.getValue("t2"));
        assertFalse(hades.tgrpDownloader.isInited());
    }

    @Test
    public void e_labelledPackAnswersLabelListsTotalsAndBatches() throws Exception {
        hades.doHadesInit(init("/pack/index.txt"));
        await("4|onInitSuccess");
        TGRPDownloader pack = hades.tgrpDownloader;
        // Label queries follow index order: "start" matches a.png and ui/c.png, and their sizes
        // 20000 + 60000 give a total of 80000, none of it downloaded yet. An unknown label gives
        // an empty array.
        ResInfo[] start = pack.getResInfoListByLabel("start");
        assertEquals(2, start.length);
        assertEquals("a.png", start[0].getResPath());
        assertEquals("ui/c.png", start[1].getResPath());
        assertEquals(0, pack.getResInfoListByLabel("none").length);
        assertEquals(80000, pack.getTotalBytesByLabel("start"));
        assertEquals(0, pack.getDownloadedBytesByLabel("start"));
        // Downloading the "ui" label fetches only ui/c.png, so the bytes downloaded for "start"
        // rise to 60000 while a.png stays absent. The loop polls up to about 4 s for that.
        pack.downloadByLabel("ui");
        for (int i = 0; i < 200 && pack.getDownloadedBytesByLabel("start") < 60000; i++) {
            Thread.sleep(20);
        }
        assertEquals(60000, pack.getDownloadedBytesByLabel("start"));
        assertTrue(pack.isResFileCorrect("ui/c.png"));
        assertFalse(new File(dir, "cache/a.png").exists());

        int check = pack.createBatchByLabel("start");
        // The check listener may be called off the test thread, hence the synchronized list and
        // the latch that waits for onResCheckEnd.
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch ended = new CountDownLatch(1);
        pack.registerResCheckListener(check, new TGRPResCheckListener() {
            public void onResCheckStart(int batchId) {
            }

            public void onResCheckProgress(int batchId, int index, int count, long checkedBytes, long totalBytes) {
                heard.add(index + "/" + count);
            }

            public void onResCheckEnd(int batchId, ResInfo[] ok, ResInfo[] bad) {
                heard.add(ok[0].getResPath() + " ok, " + bad[0].getResPath() + " bad");
                ended.countDown();
            }
        });
        pack.resCheck(check);
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        // Progress counts each of the batch's two files. The end sorts ui/c.png as correct and
        // a.png, never downloaded, as bad.
        assertEquals("[1/2, 2/2, ui/c.png ok, a.png bad]", heard.toString());
    }

    @Test
    public void f_throttleRetryAndOnlyWifiReachThePacksTasks() throws Exception {
        hades.doHadesInit(init("/pack/index.txt"));
        await("4|onInitSuccess");
        // One parallel task, a throttle of 40000 and one retry. b.png is 40000 bytes and its first
        // request fails once, so the batch must take at least 800 ms and still end with a correct
        // file.
        hades.setDownLoadSpeed(new JSONObject("{\"MaxParallelCount\":\"1\",\"ThrottleNetSpeed\":\"40000\",\"RetryTime\":\"1\"}"));
        server.failOnce.add("/pack/b.png");
        long began = System.currentTimeMillis();
        hades.doHadesDownLoadList(new JSONObject("{\"Param1\":\"b.png\",\"Param2\":\"t3\",\"Param3\":\"1\"}"));
        await("5|");
        assertTrue(System.currentTimeMillis() - began >= 800);
        assertTrue(hades.tgrpDownloader.isResFileCorrect("b.png"));

        // With OnlyWifi on and no Wi-Fi network, the batch starts (a "4|" result) but never ends.
        // Once the shadow ConnectivityManager reports a connected Wi-Fi network, resuming the
        // batch finishes a.png.
        hades.setDownLoadSpeed(new JSONObject("{\"ThrottleNetSpeed\":\"0\",\"RetryTime\":\"0\",\"OnlyWifi\":\"true\"}"));
        ShadowShareWrapper.results.clear();
        hades.doHadesDownLoadList(new JSONObject("{\"Param1\":\"a.png\",\"Param2\":\"t4\",\"Param3\":\"1\"}"));
        int waiting = Integer.parseInt(await("4|").split("\\|")[1]);
        awaitIdle(waiting);
        assertTrue(results("5|").isEmpty());
        ConnectivityManager network = (ConnectivityManager) DownloaderImpl.getInstance().appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        hades.resumeHadesDownload(waiting);
        await("5|");
        assertTrue(hades.tgrpDownloader.isResFileCorrect("a.png"));

        // With RetryTime 0, one failed request still ends the batch with a "5|" result, but
        // ui/c.png stays absent.
        server.failOnce.add("/pack/ui/c.png");
        ShadowShareWrapper.results.clear();
        hades.doHadesDownLoadList(new JSONObject("{\"Param1\":\"ui/c.png\",\"Param2\":\"t5\",\"Param3\":\"1\"}"));
        await("5|");
        assertFalse(new File(dir, "cache/ui/c.png").exists());
    }
}
