/*
 * Reads the advertising id and whether tracking is allowed, throwing instead of returning null. It
 * first checks that the Play services ad-id service resolves, then calls the AdvertisingIdClient
 * library through Util by reflection.
 */
package com.weltara.sdk.deviceutils;

import android.content.Context;
import android.content.Intent;

/**
 * Asks Google Play services' advertising-id service for the ad id and tracking setting. A device
 * without that service has no ad id: the lookup then fails.
 */
public class GooglePlayServicesClient {
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String AD_ID_SERVICE = "com.google.android.gms.ads.identifier.service.START";

    public static GooglePlayServicesInfo getGooglePlayServicesInfo(Context context) throws Exception {
        Intent intent = new Intent(AD_ID_SERVICE).setPackage(GMS_PACKAGE);
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            throw new IllegalStateException("Google Play services advertising id service not available");
        }
        // The library call blocks and is refused on the main thread; that failure, or a missing
        // library, comes back as null and raises this exception.
        Object info = Util.getAdvertisingIdInfo(context);
        if (info == null) {
            throw new IllegalStateException("Google Play services advertising id not readable");
        }
        // Tracking is the inverse of the limit flag: limit true gives trackingEnabled false.
        // Reflection failures propagate to the caller.
        return new GooglePlayServicesInfo((String) info.getClass().getMethod("getId").invoke(info),
                !(Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info));
    }

    public static class GooglePlayServicesInfo {
        private final String gpsAdid;
        private final Boolean trackingEnabled;

        GooglePlayServicesInfo(String gpsAdid, Boolean trackingEnabled) {
            this.gpsAdid = gpsAdid;
            this.trackingEnabled = trackingEnabled;
        }

        public String getGpsAdid() {
            return gpsAdid;
        }

        public Boolean isTrackingEnabled() {
            return trackingEnabled;
        }
    }
}
