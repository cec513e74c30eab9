/*
 * Holds the run-wide loopback servers, started lazily and reused by every test, and brings up the
 * app as the device would. The download settings point the downloader at the HTTP-DNS server's
 * domain with the account and key that server knows. launch replaces the calendar provider each
 * time before building the launcher Activity. The answer methods feed the result of the last
 * activity started for result back to the Activity.
 */
package com.lanrevo.mobilehero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.CalendarProviderStandIn;
import standin.HttpDnsServer;

/**
 * The host's part of a run: sets up the device's services (the calendar provider), starts the
 * launcher Activity that the manifest names, as the device does, and answers permission requests.
 */
public class Host {
    /**
     * The HTTP-DNS server is built with this account and key, and downloadSetting sends the same
     * pair, so the two must stay equal.
     */
    public static final String HTTPDNS_ACCOUNT = "hero-httpdns";
    public static final String HTTPDNS_KEY = "hero-httpdns-key";
    private static HttpDnsServer sHttpDnsServer;

    private static FileServer sFileServer;
    private static CalendarProviderStandIn sCalendar;

    /** The loopback server of this run's download files, started once. */
    public static synchronized FileServer fileServer() throws java.io.IOException {
        if (sFileServer == null) {
            sFileServer = new FileServer();
        }
        return sFileServer;
    }

    /** The download settings the game gives the downloader: HTTP-DNS on this run's server. */
    public static String downloadSetting() throws Exception {
        return new org.json.JSONObject().put("httpdns_domain", httpDnsServer().domain())
                .put("httpdns_account_id", HTTPDNS_ACCOUNT).put("httpdns_secret_key", HTTPDNS_KEY).toString();
    }

    /** The loopback HTTP-DNS server of this run, started once; it knows the run's account. */
    public static synchronized HttpDnsServer httpDnsServer() throws java.io.IOException {
        if (sHttpDnsServer == null) {
            // A map with only the run's account, so lookups under any other account aren't known
            // to the server.
            sHttpDnsServer = new HttpDnsServer(java.util.Collections.singletonMap(HTTPDNS_ACCOUNT, HTTPDNS_KEY), 60);
        }
        return sHttpDnsServer;
    }

    public static ActivityController<? extends Activity> launch() throws Exception {
        // The previous provider is shut down before a new one is registered, so each launch starts
        // with a fresh provider.
        if (sCalendar != null) {
            sCalendar.shutdown();
        }
        sCalendar = Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
        Context app = RuntimeEnvironment.getApplication();
        // The launcher Activity comes from the manifest; asSubclass throws if the named class
        // isn't an Activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the Activity through create, start and resume, so it is in front when
        // returned.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** The user answers the Activity's permission request, through the Activity's own dispatch: granted or denied. */
    public static void answerPermissions(Activity activity, boolean grant) {
        // The permission request is the next activity started for result; its extra lists the
        // requested names.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so on grant the results
        // stay as they are and the shadow application also grants the names.
        int[] results = new int[names.length];
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** The user answers the last authorization started for a result (VK sign-in): data null is a cancel. */
    public static void answerAuthorization(Activity activity, Intent data) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A null data intent answers RESULT_CANCELED; anything else answers RESULT_OK with that
        // data.
        shadowOf(activity).receiveResult(request, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }
}
