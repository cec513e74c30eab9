/*
 * Lists the supported customer-service SDKs; each one's lowercase name serves as the registry key
 * and package segment, and its class name completes the reflective lookup.
 */
package com.weltara.sdk.customerservice;

public enum CustomerServiceType {

    elva(1, "elva", "Elva")
    ;

    private int mType;
    private String mName;
    private String mClazzName;

    CustomerServiceType(int type, String name, String clazz) {
        mType = type;
        mName = name;
        mClazzName = clazz;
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
