/*
 * Enumerates the known crash reporters; the three values passed to each constant are stored once
 * and only read afterwards through the getters.
 */
package com.weltara.sdk.crashlytics.base;

/**
 * Each constant carries a numeric id, a lowercase name and the reporter's class simple name.
 */
public enum CrashlyticsType {
    muf(1, "muf", "ShareCrashlyticsMuf");

    private int mType;
    private String mName;
    private String mClazzName;

    CrashlyticsType(int type, String name, String clazzName) {
        mType = type;
        mName = name;
        mClazzName = clazzName;
    }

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
