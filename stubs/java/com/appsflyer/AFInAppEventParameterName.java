package com.appsflyer;

/**
 * Stand-in for the AppsFlyer SDK (ad attribution, not rebuilt): in-app event parameter names.
 */
public class AFInAppEventParameterName {
    public static final String REVENUE = "af_revenue";
    public static final String CURRENCY = "af_currency";
}
