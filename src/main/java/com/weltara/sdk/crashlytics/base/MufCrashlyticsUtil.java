package com.weltara.sdk.crashlytics.base;

import com.privotix.unityplugin.Utile;

/**
 * The Muf reporter's name for the catchers' helper: the same cache files and stack traces.
 */
public class MufCrashlyticsUtil extends Utile {
}
