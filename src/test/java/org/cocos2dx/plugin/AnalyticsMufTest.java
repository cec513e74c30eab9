/*
 * Tests the AnalyticsMuf plugin against the native bridge shadow, which records each call as a
 * string in ShadowMufSDKManager.calls and counts update ticks. startSession sets the current
 * activity, passes the read-write path and then inits the app, and it does so only once. A timer
 * then ticks updates, and user information and pause or resume reach the bridge. logEvent routes
 * events by marker keys in their parameters.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanrevo.mobilehero.Host;
import com.weltara.sdk.deviceutils.DeviceEnvironment;
import com.weltara.sdk.mufsdk.ShadowMufSDKManager;
import com.weltara.sdk.tools.ActivityUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsMufTest {
    private ActivityController<? extends Activity> controller;
    private AnalyticsMuf muf;

    @Before
    public void start() throws Exception {
        controller = Host.launch();
        muf = (AnalyticsMuf) PluginWrapper.initPlugin(AnalyticsMuf.class.getName());
        ShadowMufSDKManager.calls.clear();
    }

    /**
     * Builds a Hashtable from alternating keys and values; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Hashtable<String, String> map(String... keysAndValues) {
        Hashtable<String, String> map = new Hashtable<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Returns the newest recorded bridge call and throws if none were recorded.
     */
    private static String last() {
        List<String> calls = ShadowMufSDKManager.calls;
        return calls.get(calls.size() - 1);
    }

    @Test
    public void startSessionInitsTheSdkOnceAndTicksItsUpdate() throws Exception {
        Activity activity = controller.get();
        muf.startSession("key", map("appID", "1001", "appSecret", "s", "enviroment", "prod",
                "channel", "gp", "clientVersion", "1.0"));
        // This second session must record nothing, so exactly two calls remain and the app info
        // still carries appID 1001.
        muf.startSession("key", map("appID", "2002"));
        assertSame(activity, ActivityUtil.getInstance().getCurrentActivity());
        assertEquals("nativeSetReadWritePath " + DeviceEnvironment.GetPersistentDataPath(activity),
                ShadowMufSDKManager.calls.get(0));
        assertEquals(2, ShadowMufSDKManager.calls.size());
        JSONObject appInfo = new JSONObject(last().substring("nativeInitApp ".length()));
        assertEquals("1001", appInfo.getString("appID"));
        assertEquals("prod", appInfo.getString("enviroment"));

        // After 1300 ms and an idle of the main looper, at least one more update tick must have
        // run.
        int ticks = ShadowMufSDKManager.updates.get();
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowMufSDKManager.updates.get() > ticks);

        muf.setUserInfomation(new JSONObject("{\"uid\":\"42\"}"));
        assertEquals("nativeSetUserInformation {\"uid\":\"42\"}", last());
        // Pausing and resuming the controller forwards true and then false.
        controller.pause();
        assertEquals("nativeOnApplicationPause true", last());
        controller.resume();
        assertEquals("nativeOnApplicationPause false", last());
    }

    @Test
    public void logEventRoutesCommonSdkAndMissionEvents() {
        // The "common" marker sends through nativeSend with the marker removed; "sdk" goes through
        // nativeTrackEvent with the remaining keys, or "{}" when none remain.
        muf.logEvent("login", map("common", "1", "server", "s1"));
        assertEquals("nativeSend login {\"server\":\"s1\"}", last());
        muf.logEvent("login", map("sdk", "1"));
        assertEquals("nativeTrackEvent login {}", last());
        muf.logEvent("login", map("sdk", "1", "level", "3"));
        assertEquals("nativeTrackEvent login {\"level\":\"3\"}", last());
        // mission_id with mission_state goes out through nativeSendSDK as mission_data whatever
        // event name is given, and the payload must not contain channel.
        muf.logEvent("any", map("mission_id", "m1", "mission_state", "done"));
        assertTrue(last().startsWith("nativeSendSDK mission_data {"));
        assertTrue(last().contains("\"mission_id\":\"m1\"") && !last().contains("channel"));
    }
}
