package com.bytedance.hades.tgrp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.bytedance.hades.tgrp";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "lite";
    public static final int VERSION_CODE = 110001590;
    public static final String VERSION_NAME = "1.10.0.15.lite";
}
