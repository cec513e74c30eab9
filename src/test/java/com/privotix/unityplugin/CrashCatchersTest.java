/*
 * Exercises the ANR handler, the uncaught-exception handler and the MUF crash reporter against a
 * freshly launched Activity. Crashes are thrown on their own thread, and reports are read back
 * through ExceptionHandlerManager, where a true argument also deletes the saved report. The
 * uninstall test reinstalls the handler at its end. The last test writes saved report files and
 * checks what the reporter sends through ShadowMufSDKManager.calls.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lanrevo.mobilehero.Host;
import com.lanrevo.sdk.crashlytics.ANRHandler;
import com.weltara.sdk.crashlytics.CrashlyticsManager;
import com.weltara.sdk.crashlytics.muf.ShareCrashlyticsMuf;
import com.weltara.sdk.mufsdk.ShadowMufSDKManager;
import com.weltara.sdk.tools.ActivityUtil;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The catchers are process-wide singletons that keep the Context of their first install, so this
 * class alone drives them, in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrashCatchersTest {
    private Activity activity;

    @Before
    public void start() throws Exception {
        // A new Activity each test; the catchers keep the Context from their first install.
        activity = Host.launch().get();
    }

    /**
     * Install and uninstall post a nested Looper.loop() and its end to the main looper, which
     * Robolectric's paused main looper can't run (the loop blocks the test thread): drop them.
     */
    private static void dropNestedLoopMessages() {
        ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).reset();
    }

    /**
     * join returns only after the dying thread has run the uncaught handler, so the report is
     * being written by then.
     */
    private static void crash(final String message) throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException(message);
            }
        }, "crasher");
        thread.start();
        thread.join();
    }

    /**
     * Polls for up to 5 s (100 × 50 ms) without deleting the report, and returns "" if none
     * appears.
     */
    private static String awaitReport() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            String report = ExceptionHandlerManager.GetUncaughtException(false);
            if (!report.isEmpty()) {
                return report;
            }
            Thread.sleep(50);
        }
        return "";
    }

    /**
     * Scans Robolectric's captured log for the tag and returns true when any message contains the
     * text.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_anrBroadcastIsSavedAndTheCallbackNotified() throws Exception {
        final CountDownLatch notified = new CountDownLatch(1);
        ANRHandler.getInstance().install(activity);
        ANRHandler.getInstance().setCallback(new ANRHandler.HandleCallback() {
            @Override
            public void onNotify() {
                notified.countDown();
            }
        });
        // The broadcast reaches the receiver only once the main looper is idled on the next line.
        activity.sendBroadcast(new Intent("android.intent.action.ANR"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notified.await(15, TimeUnit.SECONDS));
        // Reading with true returns the saved report and deletes it, so the read with false right
        // after finds nothing.
        String report = ANRHandler.getInstance().getANRInfo(true);
        assertTrue(report, report.contains("anr at context: ") && report.contains("android.intent.action.ANR"));
        assertEquals("", ANRHandler.getInstance().getANRInfo(false));
    }

    @Test
    public void b_uncaughtCrashIsSavedReadDeletedAndNotified() throws Exception {
        ExceptionHandlerManager.SetDebug(true);
        ExceptionHandlerManager.SetCallback("GameManager", "OnCrash");
        ExceptionHandlerManager.Install(activity);
        // Install posts messages that would block the test thread in a nested loop, so they are
        // dropped right after it.
        dropNestedLoopMessages();
        // Cleared so the onNotify search below finds only this crash's log lines.
        ShadowLog.clear();
        crash("boom");
        String report = awaitReport();
        assertTrue(report, report.contains("exception at thread: Thread[crasher"));
        assertTrue(report.contains("installed: true"));
        assertTrue(report.contains("stackTrace: java.lang.IllegalStateException: boom"));
        // Reading with true returns the same report and deletes it, so the next read is empty.
        assertEquals(report, ExceptionHandlerManager.GetUncaughtException(true));
        assertEquals("", ExceptionHandlerManager.GetUncaughtException(false));
        // Waits up to 15 s for the handler to log that it notified the configured object and
        // method.
        for (int i = 0; i < 150 && !logged("ExceptionHandlerManager", "onNotify"); i++) {
            Thread.sleep(100);
        }
        assertTrue(logged("ExceptionHandlerManager", "onNotify, UnitySendMessage, gameObjectName: GameManager"));
        // GetStackInfo returns the calling thread's stack, which includes this test method.
        assertTrue(ExceptionHandlerManager.GetStackInfo().contains("b_uncaughtCrashIsSavedReadDeletedAndNotified"));
    }

    @Test
    public void c_uninstallLeavesCrashesUncaughtByTheInstalledHandler() throws Exception {
        // After uninstall a crash still leaves a report, but it states the handler was not
        // installed.
        ExceptionHandlerManager.Uninstall();
        dropNestedLoopMessages();
        crash("after uninstall");
        String report = awaitReport();
        assertTrue(report, report.contains("installed: false"));
        // The report is cleared and the handler reinstalled, so later tests start with an empty
        // store and an installed handler.
        ExceptionHandlerManager.GetUncaughtException(true);
        ExceptionHandlerManager.Install(activity);
        dropNestedLoopMessages();
    }

    @Test
    public void d_mufReporterUploadsSavedReportsAsDataReportEvents() throws Exception {
        ActivityUtil.getInstance().setCurrentActivity(activity);
        // Saved crash and ANR reports under the file names the reporter uploads on init.
        Utile.saveToCacheFile(activity, "saved-crash", "ML-UncaughtException.temp");
        Utile.saveToCacheFile(activity, "saved-anr", "ML-ANR.temp");
        ShadowMufSDKManager.calls.clear();
        CrashlyticsManager.getInstance().init("muf", "{\"Enabled\":\"1\"}");
        assertTrue(CrashlyticsManager.getInstance().isAvailable("MUF"));
        // The upload happens asynchronously, so the test waits and idles before checking the
        // sends.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Each saved file is sent once, with sourceType "init" and its text as fileInfo.
        assertTrue(ShadowMufSDKManager.calls.toString(), ShadowMufSDKManager.calls.contains(
                "nativeSend CrashInfo {\"sourceType\":\"init\",\"fileInfo\":\"saved-crash\",\"rank\":\"sourceType,fileInfo\"}"));
        assertTrue(ShadowMufSDKManager.calls.contains(
                "nativeSend ANRInfo {\"sourceType\":\"init\",\"fileInfo\":\"saved-anr\",\"rank\":\"sourceType,fileInfo\"}"));

        Utile.saveToCacheFile(activity, "saved-again", "ML-UncaughtException.temp");
        ShadowMufSDKManager.calls.clear();
        HashMap<String, Object> disabled = new HashMap<String, Object>();
        disabled.put("Enabled", "0");
        // Even with Enabled "0", init still uploads the report saved before it.
        ShareCrashlyticsMuf.getInstance().init(activity, disabled);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowMufSDKManager.calls.toString(), ShadowMufSDKManager.calls.contains(
                "nativeSend CrashInfo {\"sourceType\":\"init\",\"fileInfo\":\"saved-again\",\"rank\":\"sourceType,fileInfo\"}"));

        ShadowMufSDKManager.calls.clear();
        Thread thread = new Thread("worker");
        // The send happens synchronously: calls.get(0) is read right after with no wait.
        CrashlyticsManager.getInstance().sendUncaughtException(thread, new RuntimeException("sent"));
        String sent = ShadowMufSDKManager.calls.get(0);
        // The stack trace is percent-encoded, so the colon after the exception class shows as %3A,
        // and the thread's id is sent as tid.
        assertTrue(sent, sent.startsWith("nativeSend CrashInfo {") && sent.contains("\"tid\":\"" + thread.getId() + "\"")
                && sent.contains("java.lang.RuntimeException%3A") && sent.contains("\"rank\":\"thread,tid,stackTrace\""));
    }
}
