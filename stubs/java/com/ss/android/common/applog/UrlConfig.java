package com.ss.android.common.applog;

/**
 * Stand-in for the AppLog SDK's UrlConfig (not served): the report URLs a crash config may carry;
 * nothing here reads them.
 */
public class UrlConfig {
}
