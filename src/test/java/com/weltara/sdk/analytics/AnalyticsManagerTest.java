/*
 * Robolectric tests for AnalyticsManager and ShareAppsflyer. The first test sends an
 * install-referrer broadcast before initialising the "appsflyer" backend. It then checks that the
 * session and attribution callbacks reach a registered listener, the native bridge recorded in
 * ShadowMufSDKManager.calls, and DeviceUtilsManager's network name, and how purchase events are
 * logged. The second test checks that an empty app_id or an Enabled of "0" starts nothing, and
 * that an empty event payload goes out as "{}". The manager is a process-wide singleton, so the
 * first test removes its listener and turns native listening off again before asserting.
 */
package com.weltara.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanrevo.mobilehero.Host;
import com.weltara.sdk.analytics.appsflyer.ShareAppsflyer;
import com.weltara.sdk.analytics.base.AnalyticsType;
import com.weltara.sdk.analytics.base.IAnalyticsListener;
import com.weltara.sdk.deviceutils.DeviceUtilsManager;
import com.weltara.sdk.mufsdk.ShadowMufSDKManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    /**
     * The listener records callbacks here as strings in arrival order, and the assertions rely on
     * index 0 being the session callback.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void start() throws Exception {
        Host.launch();
        // Cleared so that index 0 in each test is the first bridge call made by that test.
        ShadowMufSDKManager.calls.clear();
    }

    /**
     * Only attribution and session-success callbacks are recorded; failure and event-success
     * callbacks do nothing, so they never appear in heard.
     */
    private IAnalyticsListener listener() {
        return new IAnalyticsListener() {
            public void onAttributionChanged(AnalyticsType type, String parameters) {
                heard.add("attribution " + parameters);
            }

            public void onEventTrackingFailed(AnalyticsType type, String error) {
            }

            public void onEventTrackingSucceeded(AnalyticsType type, String parameters) {
            }

            public void onSessionTrackingFailed(AnalyticsType type, String error) {
            }

            public void onSessionTrackingSucceeded(AnalyticsType type, String parameters) {
                heard.add(type.getName() + " session " + parameters);
            }
        };
    }

    @Test
    public void appsflyerRegistersTracksRevenueAndReportsAttribution() {
        AnalyticsManager manager = AnalyticsManager.getInstance();
        IAnalyticsListener listener = listener();
        manager.addListener(listener);
        manager.setNativeListen(true);
        // The referrer is broadcast and the main looper idled before init, so utm_source=videoads
        // and utm_campaign=spring are already in place when the backend starts; they surface as
        // media_source and campaign.
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=videoads&utm_campaign=spring");
        RuntimeEnvironment.getApplication().sendBroadcast(install.setPackage("com.lanrevo.mobilehero"));
        shadowOf(Looper.getMainLooper()).idle();
        manager.init("appsflyer", "{\"app_id\":\"x\"}");
        assertTrue(manager.isAvailable("AppsFlyer"));
        // Idling again delivers the callbacks that init posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Detached before the assertions so the singleton keeps neither this listener nor native
        // listening for later tests.
        manager.removeListener(listener);
        manager.setNativeListen(false);

        assertTrue(heard.get(0), heard.get(0).startsWith("appsflyer session {"));
        assertTrue(heard.get(0).contains("\"media_source\":\"videoads\""));
        // Both key orders are accepted because the order of keys in the JSON text is not fixed.
        assertTrue(heard.toString(), heard.contains("attribution {\"media_source\":\"videoads\",\"campaign\":\"spring\"}")
                || heard.contains("attribution {\"campaign\":\"spring\",\"media_source\":\"videoads\"}"));
        assertEquals("videoads", DeviceUtilsManager.GetValue("GetNetworkName"));
        assertTrue(ShadowMufSDKManager.calls.get(0).startsWith("nativeOnEventCallback appsflyer onSessionTrackingSucceeded {"));

        manager.trackEvent("appsflyer", "purchase", "{\"revenue\":\"9.99\",\"currency\":\"USD\",\"item\":\"gem\"}");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppsFlyer");
        // revenue 9.99 and currency USD are passed on as af_revenue and af_currency, while item
        // passes through unchanged.
        assertEquals("logEvent purchase {af_currency=USD, af_revenue=9.99, item=gem}", logs.get(logs.size() - 1).msg);
        // A revenue of "n/a" is not a number and is dropped; with no currency given, only item
        // remains in the logged map.
        manager.trackEvent("appsflyer", "purchase", "{\"revenue\":\"n/a\",\"item\":\"gem\"}");
        logs = ShadowLog.getLogsForTag("AppsFlyer");
        assertEquals("logEvent purchase {item=gem}", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void disabledOrIdlessAppsflyerStartsNothingAndEmptyEventsSendBraces() {
        // The log is cleared so the emptiness check below sees only what the two init calls log.
        ShadowLog.clear();
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("app_id", "");
        // The same map is reused: first with an empty app_id, then with app_id "x" but Enabled
        // "0"; neither call may log under the AppsFlyer tag.
        ShareAppsflyer.getInstance().init(RuntimeEnvironment.getApplication(), parameters);
        parameters.put("app_id", "x");
        parameters.put("Enabled", "0");
        ShareAppsflyer.getInstance().init(RuntimeEnvironment.getApplication(), parameters);
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").isEmpty());

        // An empty payload string reaches the bridge as "{}".
        AnalyticsManager.getInstance().trackEvent("levelup", "");
        assertEquals("nativeTrackEvent levelup {}", ShadowMufSDKManager.calls.get(0));
    }
}
