/*
 * Lists the analytics providers, each with a numeric id, a lowercase name and an adapter class
 * name; appsflyer, for example, carries 2, "appsflyer" and "ShareAppsflyer".
 */
package com.weltara.sdk.analytics.base;

public enum AnalyticsType {

    adjust(1, "adjust", "ShareAdjust"),
    appsflyer(2, "appsflyer", "ShareAppsflyer"),
    facebookads(3, "facebookads", "ShareFacebookAds"),
    firebase(4, "firebase", "ShareFirebaseAnalytics"),;

    private int mType;
    private String mName;
    private String mClazzName;

    private AnalyticsType(int type, String name, String clazzName) {
        mType = type;
        mName = name;
        mClazzName = clazzName;
    }

    /**
     * Returns the simple class name only, without a package.
     */
    public String getClazzName() {
        return mClazzName;
    }

    public String getName() {
        return mName;
    }

    public int getType() {
        return mType;
    }
}
