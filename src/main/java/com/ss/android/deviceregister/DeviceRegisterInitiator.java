/*
 * Applies registration settings on DeviceRegisterManager and then initializes it, in one call.
 */
package com.ss.android.deviceregister;

import android.content.Context;

import com.ss.android.deviceregister.base.ILogDepend;

public class DeviceRegisterInitiator {

    /**
     * The setters run before DeviceRegisterManager.init because the manager's constructor reads
     * the migration and Activity flags once. Values set after init would not reach it.
     */
    public static void init(Context context, boolean forbid_report_phone_detail_info, ILogDepend iLogDepend, boolean anonymous, boolean initWithActivity, boolean isChildMode, boolean ignoreMigration) {
        DeviceRegisterManager.setForbidReportPhoneDetailInfo(forbid_report_phone_detail_info);
        DeviceRegisterManager.setILogDepend(iLogDepend);
        DeviceRegisterManager.setAnonymous(anonymous);
        DeviceRegisterManager.setInitWithActivity(initWithActivity);
        DeviceRegisterManager.setIgnoreMigration(ignoreMigration);
        DeviceRegisterManager.init(context, isChildMode);
    }
}
