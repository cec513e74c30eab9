/*
 * Static entry point for device registration: a lazily created single instance wraps one
 * RegisterService, and most static methods forward to it or to static config holders. init must
 * run before the identifier getters return real values; until then they return empty strings.
 * Static fields carry settings that can be set before init, such as child mode, migration skipping
 * and whether an Activity was used. getSSIDs can still read persisted identifiers from
 * SharedPreferences when no instance exists but a context was set.
 */
package com.ss.android.deviceregister;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.bdinstall.intf.AppTraitCallback;
import com.ss.android.common.AppContext;
import com.ss.android.common.applog.NetUtil;
import com.ss.android.common.util.DRLog;
import com.ss.android.deviceregister.base.BaseInitHelper;
import com.ss.android.deviceregister.base.ILogDepend;
import com.ss.android.deviceregister.base.GaidMonitor;
import com.ss.android.deviceregister.base.RegisterConfig;
import com.ss.android.deviceregister.base.RegisterSpUtils;
import com.ss.android.deviceregister.core.CoreConfig;
import com.ss.android.deviceregister.core.PrivacyAcceptance;
import com.ss.android.deviceregister.core.RegisterFacade;
import com.ss.android.deviceregister.core.RegisterService;
import com.ss.android.deviceregister.core.cache.DeviceCacheProvider;

import java.util.Map;
import java.util.UUID;

public class DeviceRegisterManager {

    /**
     * Application context, set by init or setContext. The constructor, the getSSIDs fallback and
     * tryWaitDeviceIdInit read it.
     */
    private static Context sContext;
    private static volatile AdIdConfig sAdIdConfig = new AdIdConfig.Builder();
    /**
     * Set at the start of init, before the instance is built, so hasInit can be true while
     * sInstance is still null; the child-mode methods therefore check both.
     */
    private static volatile boolean sInitGuard;
    private final RegisterService mRegisterService;
    /**
     * Volatile so the double-checked creation in init publishes a fully built instance to other
     * threads.
     */
    private static volatile DeviceRegisterManager sInstance;
    private static boolean sIsLocalTest;
    private static boolean sCheckPermissionBeforeCallSensitiveApi = false;
    private static volatile boolean sIsTouristMode;
    /**
     * -1 until setRetryCount is called; only stored and returned here.
     */
    private static int sRetryCount = -1;
    /**
     * Created lazily by getRequestId and cleared on a child-mode switch, so the next call produces
     * a new UUID.
     */
    private static String sDeviceRequestId;
    /**
     * Guards only the creation of the request id.
     */
    private static final Object sLock = new Object();
    /**
     * Read once by the constructor and passed to CoreConfig, so changes after the instance exists
     * are not forwarded.
     */
    private static boolean sInitWithActivity;
    private static volatile String sAppVersionMinor = "";
    private static long sGaidTimeOut;
    private static volatile boolean sDeleteSharedStorage = false;
    private static volatile boolean sNeedSharedStorage = true;
    /**
     * Updated by several methods even before init; the constructor also receives the child-mode
     * value directly.
     */
    private static volatile boolean sChildMode = false;
    private static volatile boolean sIgnoreMigration = false;

    /**
     * Listener callbacks for config and registration updates, registered through
     * addOnDeviceConfigUpdateListener.
     */
    public interface DeviceConfigUpdateListener {
        void onRemoteConfigUpdate(boolean success, boolean local_test);

        void onDidLoadLocally(boolean success);

        void onDeviceRegistrationInfoChanged(String install_id, String device_id);
    }

    static void init(Context context, boolean isChildMode) {

        if (context == null) {
            throw new IllegalArgumentException("context = null");
        }

        // Set only after the null check, so a failed call leaves hasInit false.
        sInitGuard = true;

        // Can only turn the flag on, never off, so an earlier true from setInitWithActivity
        // survives a non-Activity context.
        if (context instanceof Activity) {
            sInitWithActivity = true;
        }
        sContext = context.getApplicationContext();

        // Double-checked locking: only the first successful call builds the instance, inits its
        // service and marks privacy as accepted. Later calls only refresh sContext and the flags,
        // and their isChildMode is not passed to the existing instance.
        if (sInstance == null) {
            synchronized (DeviceRegisterManager.class) {
                if (sInstance == null) {
                    sInstance = new DeviceRegisterManager(isChildMode);
                    sInstance.mRegisterService.init();
                    PrivacyAcceptance.setAccepted(sContext);
                }
            }
        }

        DRLog.d("DeviceRegister init, DeviceRegister : " + sInstance.toString() + ", process : " + android.os.Process.myPid());
    }

    /**
     * sChildMode is stored even when nothing else happens. The method returns true only when init
     * has run and an instance with a service exists; otherwise it returns false.
     */
    public static boolean clearWhenSwitchChildMode(boolean isChildMode) {
        sChildMode = isChildMode;
        DeviceRegisterManager registerManager = sInstance;
        if (hasInit() && registerManager != null && registerManager.mRegisterService != null) {
            // Dropping the request id makes getRequestId generate a fresh one after the switch.
            sDeviceRequestId = null;
            registerManager.mRegisterService.clearWhenSwitchChildMode(isChildMode);
            return true;
        }
        return false;
    }

    /**
     * Before init this only records the mode; the service is not reached, so the callback is not
     * passed on.
     */
    public static void resetDidWhenSwitchChildMode(boolean isChildMode, long childModeFlag, ResetDidCallback resetDidCallback) {
        sChildMode = isChildMode;
        DeviceRegisterManager registerManager = sInstance;
        if (hasInit() && registerManager != null && registerManager.mRegisterService != null) {
            registerManager.mRegisterService.resetDidWhenSwitchChildMode(isChildMode, childModeFlag, resetDidCallback);
        }
    }

    /**
     * Does nothing before init.
     */
    public static void updateDeviceInfo() {
        if (sInstance != null) {
            sInstance.mRegisterService.updateDeviceInfo();
            DRLog.d("updateDeviceInfo call  device_register");
        }
    }


    /**
     * Order matters: sContext is already set by init. Migration runs first unless sIgnoreMigration
     * is set, then base init, then the service is created and registered in RegisterConfig.
     */
    private DeviceRegisterManager(boolean isChildMode) {
        sChildMode = isChildMode;
        if (!sIgnoreMigration) {
            MigrationHelper.migrate(sContext);
        }
        BaseInitHelper.doInDeviceRegisterInit(sContext);

        mRegisterService = new RegisterService(sContext, isChildMode);
        CoreConfig.setInitWithActivity(sInitWithActivity);
        RegisterConfig.setRegisterController(mRegisterService);

    }

    /**
     * sInitWithActivity 初始化时,是否传入了 Activity Context
     */
    public static void setInitWithActivity(boolean inRegisterWithActivity) {
        sInitWithActivity = inRegisterWithActivity;
    }

    static public boolean hasInit() {
        return sInitGuard;
    }

    /**
     * Returns "" when no instance exists, and logs the value in both cases.
     */
    public static String getDeviceId() {
        String device_id = "";
        if (sInstance != null) {
            device_id = sInstance.mRegisterService.getDeviceId();
        }
        DRLog.d("getDeviceId() called,return value : " + device_id);
        return device_id;
    }

    /**
     * Unlike the other getters, it logs only when an instance exists.
     */
    public static String getInstallId() {
        String install_id = "";
        if (sInstance != null) {
            install_id = sInstance.mRegisterService.getInstallId();
            DRLog.d("getInstallId() called,return value : " + install_id);
        }
        return install_id;
    }

    public static String getClientUDID() {
        String client_udid = "";
        if (sInstance != null) {
            client_udid = sInstance.mRegisterService.getClientUDID();
        }
        DRLog.d("getClientUDID() called,return value : " + client_udid);
        return client_udid;
    }

    public static String getOpenUdId() {
        String open_udid = "";
        if (sInstance != null) {
            open_udid = sInstance.mRegisterService.getOpenUdid();
        }
        DRLog.d("getOpenUdId() called,return value : " + open_udid);
        return open_udid;
    }

    /**
     * With an instance, it adds up to four keys, skipping null values but keeping empty strings.
     * Without an instance but with a context, it reads persisted device_id and install_id from one
     * preference file and openudid from another, skipping empty values; clientudid is not added on
     * this path. A null map adds nothing.
     */
    public static void getSSIDs(Map<String, String> map) {
        DeviceRegisterManager instance = sInstance;
        if (null != map && instance != null) {
            String openUdId = getOpenUdId();
            if (null != openUdId) {
                map.put("openudid", openUdId);
            }

            String clientUDID = getClientUDID();
            if (null != clientUDID) {
                map.put("clientudid", clientUDID);
            }
            String installId = getInstallId();
            if (null != installId) {
                map.put("install_id", installId);
            }
            String deviceId = getDeviceId();
            if (null != deviceId) {
                map.put("device_id", deviceId);
            }
        } else if (instance == null && sContext != null && map != null) {
            SharedPreferences sp = sContext.getSharedPreferences(RegisterSpUtils.getSPName(), Context.MODE_PRIVATE);
            String deviceId = sp.getString("device_id", "");
            if (!TextUtils.isEmpty(deviceId)) {
                map.put("device_id", deviceId);
            }
            String installId = sp.getString("install_id", "");
            if (!TextUtils.isEmpty(installId)) {
                map.put("install_id", installId);
            }
            sp = sContext.getSharedPreferences(RegisterSpUtils.getDeviceParamsSpName(), Context.MODE_PRIVATE);
            // The default is null, and TextUtils.isEmpty treats null as empty, so a missing key is
            // skipped.
            String openUdId = sp.getString("openudid", null);
            if (!TextUtils.isEmpty(openUdId)) {
                map.put("openudid", openUdId);
            }
        }
    }

    /**
     * Null or empty bundles are ignored.
     */
    public static void addCustomerHeaser(Bundle customerHeader) {
        if (customerHeader != null && customerHeader.size() > 0) {
            RegisterFacade.addCustomHeader(customerHeader);
        }
    }

    /**
     * After init, it uses the provider from DeviceStateHelper; before init, it builds a
     * LocalDeviceProvider. Only a LocalDeviceProvider gets its ids cleared, but the device_token
     * entry is removed in every case.
     */
    public static void clearDidAndIid(Context context, String udid) {
        DeviceCacheProvider deviceCacheProvider;
        if (sInitGuard) {
            deviceCacheProvider = DeviceStateHelper.getProvider(context);
        } else {
            deviceCacheProvider = new LocalDeviceProvider(context, isLocalTest());
        }
        if (deviceCacheProvider instanceof LocalDeviceProvider) {
            ((LocalDeviceProvider) deviceCacheProvider).clearDidAndIid(context, udid);
        }
        // commit writes synchronously, so the removal is on disk when the method returns.
        RegisterSpUtils.getApplogStatsSp(context).edit().remove("device_token").commit();
    }

    public static void addOnDeviceConfigUpdateListener(DeviceConfigUpdateListener onDeviceConfigUpdateListener) {
        RegisterFacade.addOnDeviceRegisterConfigUpdateListener(onDeviceConfigUpdateListener);
    }

    public static void setDeviceRegisterURL(String[] urls) {
        CoreConfig.setDeviceRegisterURL(urls);
    }

    public static void setChannel(String channel) {
        RegisterConfig.setChannel(channel);
    }

    public static void setForbidReportPhoneDetailInfo(boolean forbidReportPhoneDetailInfo) {
        RegisterConfig.setForbidReportPhoneDetailInfo(forbidReportPhoneDetailInfo);
    }

    public static boolean isNewUserMode(Context context) {
        return DeviceStateHelper.isNewUserMode(context);
    }

    /**
     * The context must be non-null because getApplicationContext is called on it directly.
     */
    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void setILogDepend(ILogDepend iLogDepend) {
        RegisterFacade.setILogDepend(iLogDepend);
    }

    public static void setAnonymous(boolean anonymous) {
        RegisterSpUtils.setAnonymous(anonymous);
    }

    public static void setPreInstallChannelCallback(PreInstallChannelCallback preInstallChannelCallback) {
        RegisterFacade.setPreInstallChannelCallback(preInstallChannelCallback);
    }

    public static void setSDKVersion(String sdkVersion) {
        RegisterConfig.setSDKVersion(sdkVersion);
    }

    public static void setRetryCount(int retryCount) {
        sRetryCount = retryCount;
    }

    public static int getRetryCount() {
        return sRetryCount;
    }

    public static void setTouristMode(boolean isTouristMode) {
        sIsTouristMode = isTouristMode;
    }

    public static boolean isTouristMode() {
        return sIsTouristMode;
    }

    public static boolean isLocalTest() {
        return sIsLocalTest;
    }

    /**
     * Passes the same AppContext to both the register config and NetUtil.
     */
    public static void setAppContext(AppContext appContext) {
        RegisterConfig.setAppContext(appContext);
        NetUtil.setAppContext(appContext);
    }

    /**
     * Returns one random UUID that stays the same until clearWhenSwitchChildMode clears it. For
     * example, two calls return the same string, and a call after a switch returns a new one.
     */
    public static String getRequestId() {
        if (TextUtils.isEmpty(sDeviceRequestId)) {
            synchronized (sLock) {
                if (TextUtils.isEmpty(sDeviceRequestId)) {
                    sDeviceRequestId = UUID.randomUUID().toString();
                }
            }
        }
        return sDeviceRequestId;
    }

    public static AppTraitCallback getAppTraitCallback() {
        return null;
    }

    public static void setAppTraitCallback(AppTraitCallback appTraitCallback) {
    }

    public static void setChildModeBeforeInit(boolean isChildMode) {
        sChildMode = isChildMode;
    }

    public static boolean isChildMode() {
        return sChildMode;
    }

    /**
     * Only has effect if called before the first init, because the constructor reads the flag.
     */
    public static void setIgnoreMigration(boolean ignoreMigration) {
        sIgnoreMigration = ignoreMigration;
    }

    /**
     * 对外提供设置防作弊开关的接口
     */
    public static void setAntiCheatingSwitch(boolean antiCheatingSwitch) {
        CoreConfig.setAntiCheatingSwitch(antiCheatingSwitch);
    }

    /**
     * Pause and resume both only record the activity time.
     */
    public static void onPause() {
        RegisterFacade.onUpdateActivityTime();
    }

    public static void onResume() {
        RegisterFacade.onUpdateActivityTime();
    }

    public static GaidMonitor getGaidMonitor() {
        return null;
    }

    public static void setGaidMonitor(GaidMonitor gaidMonitor) {
    }

    public static long getGaidTimeOut() {
        return sGaidTimeOut;
    }

    /**
     * Stored and returned only; its unit is not fixed here.
     */
    public static void setGaidTimeOut(long gaidTimeOut) {
        sGaidTimeOut = gaidTimeOut;
    }

    public static boolean isNeedSharedStorage() {
        return sNeedSharedStorage;
    }

    public static String getAppVersionMinor() {
        return sAppVersionMinor;
    }

    /**
     * Passes sContext, which is null until init or setContext has run.
     */
    public static void tryWaitDeviceIdInit() {
        RegisterFacade.tryWaitDeviceInit(sContext);
    }
}
