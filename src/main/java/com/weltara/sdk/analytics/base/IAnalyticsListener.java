/*
 * Callback interface that a provider calls on attribution changes and on success or failure of
 * event and session tracking, passing its AnalyticsType and a JSON string.
 */
package com.weltara.sdk.analytics.base;

/**
 * Callbacks of an analytics provider, each with the provider's type and a JSON text.
 */
public interface IAnalyticsListener {
    void onAttributionChanged(AnalyticsType type, String parameters);

    void onEventTrackingFailed(AnalyticsType type, String error);

    void onEventTrackingSucceeded(AnalyticsType type, String parameters);

    void onSessionTrackingFailed(AnalyticsType type, String error);

    void onSessionTrackingSucceeded(AnalyticsType type, String parameters);
}
