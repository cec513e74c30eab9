/*
 * Process-wide singleton facade over the Npth crash library. init must run once before the
 * config-dependent methods. It stores the config, installs a crash filter, points the three upload
 * URLs at the region's hosts and attaches base user data. It then calls Npth.init, registering
 * native crashes only for non-game processes, and adds a game-activity tracker. The other methods
 * forward custom params, tags, scene tags, user-data callbacks and script stacks to Npth. The
 * five-argument reportCrash assembles and uploads a game report in a Runnable posted to n_2's
 * default handler.
 */
package com.bytedance.ttgame.module.crash;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.bytedance.crash.AttachUserData;
import com.bytedance.crash.CrashType;
import com.bytedance.crash.ICrashFilter;
import com.bytedance.crash.Npth;
import com.bytedance.crash.NpthBus;
import com.bytedance.crash.runtime.ConfigManager;
import com.bytedance.crash.runtime.n_2;
import com.bytedance.crash.upload.CrashUploadHandler;
import com.bytedance.crash.util.b_2;
import com.bytedance.crash.util.y_2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import tg.CrashAttachUserData;
import tg.CrashCommonParams;
import tg.CrashServiceReadyLog;
import tg.GameActivityTracker;

/**
 * GPM Crash 封装 API
 */

@Keep
public final class CrashService {

    public static final String TAG = "CrashService";
    public static final String SCENE_TAG_KEY = "scene";
    private static final String SINGAPORE_DOMAIN = "https://monitor-sg.example";
    private static final String AMERICA_DOMAIN = "https://monitor-va.example";
    private static final String API_JAVA_CRASH_UPLOAD_URL_CN = "https://monitor-cn.example/monitor/collect/c/crash";
    private static final String API_LAUNCH_CRASH_UPLOAD_URL_CN = "https://monitor-cn.example/monitor/collect/c/exception";
    private static final String API_NATIVE_CRASH_UPLOAD_URL_CN = "https://monitor-cn.example/monitor/collect/c/native_bin_crash";

    /**
     * Created eagerly at class load, and the instance initializers below run then too, so
     * npthAttachUserData and params exist before init.
     */
    private static final CrashService INSTANCE = new CrashService();

    private CrashInitConfig config;
    /**
     * One shared user-data object: addCustomParams writes into it at any time, and init registers
     * it with Npth for all crash types.
     */
    private final CrashAttachUserData npthAttachUserData;
    {
        npthAttachUserData = new CrashAttachUserData(getSdkVersion());
    }

    /**
     * The first init that passes the null check sets it. Later calls return early, and the first
     * config stays in place.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicBoolean sceneTagAdded = new AtomicBoolean(false);
    /**
     * volatile, so the callback registered by addSceneTag reads the latest scene written from any
     * thread.
     */
    private volatile String sceneTag;

    /**
     * Written only by setDeviceId; init does not copy the config's device id into it.
     */
    private String deviceId = "";
    private String userId = "";
    private Map<String, Object> params;
    {
        params = new HashMap<>();
    }
    private Application application = null;


    private CrashService() {

    }

    public static CrashService getInstance() {
        return INSTANCE;
    }

    private String getSdkVersion() {
        return "3.14.0.0";
    }

    private boolean isI18n() {
        return true;
    }

    /**
     * 添加一些自定义信息到发生 crash 时
     * @param customParams <String, String> 类型的自定义参数 Map
     */
    public final void addCustomParams(Map<String, String> customParams) {
        if (customParams != null) {
            npthAttachUserData.userData.putAll(customParams);
        }
    }

    /**
     * addSceneTag 为后续的 CrashEvent 添加 scene tag
     * @param scene
     */
    public final void addSceneTag(String scene) {
        // The first call registers the one callback; each call sets the scene it reports, so a
        // crash carries the latest scene and callbacks do not pile up.
        sceneTag = scene;
        if (!sceneTagAdded.compareAndSet(false, true)) {
            return;
        }
        Npth.addAttachUserData(new com.bytedance.crash.AttachUserData() {
            @Override
            public Map<? extends String, ? extends String> getUserData(CrashType crashType) {
                HashMap<String, String> customParams = new HashMap<>();
                // A null scene passed to addSceneTag is put into the map as null.
                customParams.put(SCENE_TAG_KEY, sceneTag);
                return customParams;
            }
        }, CrashType.ALL);
    }

    /**
     * addTags 为后续的 CrashEvent 添加 tags
     * @param customTags
     */
    public final void addTags(Map<String, String> customTags) {
        if (customTags != null) {
            Npth.addTags(customTags);
        }
    }

    /**
     * 当发生crash时，通知业务，可添加maps进去
     * @param listener 回调
     */
    public final void addUserDataWhenCrash(final OnCrashAttachUserDataListener listener, CrashType crashType) {
        Npth.addAttachUserData(new AttachUserData() {
            @Override
            public Map<? extends String, ? extends String> getUserData(CrashType crashType) {
                // A null listener returns null instead of throwing when Npth asks for user data.
                return listener != null ? listener.getAttachUserData(crashType) : null;
            }
        }, crashType);
    }

    public Application getApplication() {
        return application;
    }

    public CrashInitConfig getConfig() {
        return config;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Map<String, Object> getParams() {
        // Copies the service params, then overlays the config params, so the config wins on a
        // shared key: service {k=1} and config {k=2} give {k=2}. Needs init to have set config.
        Map xx = new HashMap(params);
        Map<String, Object> toilMap = config.getParams();
        xx.putAll(toilMap);
        return xx ;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * 初始化接口
     * @param activity 当前 activity
     * @param config config 配置信息 {@link #init(Application, CrashInitConfig)}
     */
    public final void init(Activity activity, CrashInitConfig config) {
        // Delegates with the activity's Application, so the same null and once-only rules apply.
        init(activity.getApplication(), config);
    }

    public final boolean isAmerica() {
        // Unboxes the config's region, so init must have stored a config first.
        return config.getServerRegion() == 20;
    }

    /**
     * 上报 Crash
     *
     * @param crashName  异常信息
     * @param reason     异常原因
     * @param crashStack 异常栈
     */
    public final void reportCrash(String crashName, String reason, String crashStack) {
        Npth.reportGameException(crashName, reason, crashStack);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setParams(Map<String, Object> params) {
        if (this.params == null) {
            this.params = new HashMap<>();
        }
        // Merges into the existing map, and a later value replaces an earlier one for the same
        // key. HashMap.putAll throws NullPointerException if the argument is null.
        this.params.putAll(params);
    }

    /**
     * 设置脚本堆栈回调
     *
     * @param listener 脚本堆栈回调监听
     */
    public final void setScriptStackCallback(final IScriptCallback listener) {
        Npth.setScriptStackCallback(new com.bytedance.crash.IScriptCallback(){
            @Override
            public String getScriptStackWhenCrash() {
                // Called on each invocation from Npth, so the values come from the listener's
                // state at that moment.
                String reason = listener.getCrashReason();
                String name = listener.getCrashName();
                String data = listener.getCrashStack();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("crash_reason", reason);
                map.put("crash_name", name);
                map.put("crash_data", data);
                JSONObject json = new JSONObject(map);
                return json.toString();
            }
        });
    }

    /**
     * @param userId 用户id
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Crash Service 初始化
     *
     * @param application 当前 Application
     * @param config  初始化参数配置
     */
    public final void init(Application application, CrashInitConfig config) {

        // Null arguments throw on every call, even after a successful init, because this check
        // runs before the once-only guard.
        if (config == null || application == null) {
            throw new IllegalArgumentException("you must set non null config or application");
        }

        // application is replaced on every valid call, including repeats that return just below,
        // while config keeps its first value.
        this.application = application;

        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        this.config = config;

        Npth.setCrashFilter(new ICrashFilter() {
            public boolean onJavaCrashFilter(Throwable throwable, Thread thread) {
                return true;
            }

            public boolean onNativeCrashFilter(String info, String detail) {
                return true;
            }
        });

        ConfigManager configManager = Npth.getConfigManager();
        // When the region is 20, all three URLs use the first host; any other region uses the
        // second.
        String javaCrashUploadUrl = isAmerica()?AMERICA_DOMAIN+"/monitor/collect/c/crash":SINGAPORE_DOMAIN+"/monitor/collect/c/crash";
        String launchCrashUrl = isAmerica()?AMERICA_DOMAIN+"/monitor/collect/c/exception":SINGAPORE_DOMAIN+"/monitor/collect/c/exception";
        String nativeCrashUploadUrl = isAmerica()?AMERICA_DOMAIN+"/monitor/collect/c/native_bin_crash":SINGAPORE_DOMAIN+"/monitor/collect/c/native_bin_crash";
        // isI18n returns true, so the region-derived URLs are the ones installed.
        if (isI18n()) {
            configManager.setJavaCrashUploadUrl(javaCrashUploadUrl);
            configManager.setLaunchCrashUrl(launchCrashUrl);
            configManager.setNativeCrashUrl(nativeCrashUploadUrl);
        } else {
            configManager.setJavaCrashUploadUrl(API_JAVA_CRASH_UPLOAD_URL_CN);
            configManager.setLaunchCrashUrl(API_LAUNCH_CRASH_UPLOAD_URL_CN);
            configManager.setNativeCrashUrl(API_NATIVE_CRASH_UPLOAD_URL_CN);
        }

        configManager.setDebugMode(config.getDebug());
        npthAttachUserData.userData.put("is_emulator", String.valueOf(config.isEmulator()));
        npthAttachUserData.userData.put("emulator_type", config.getEmulatorType());
        npthAttachUserData.userData.put("npthInitTime", String.valueOf(System.currentTimeMillis()));
        // Entries that addCustomParams puts before or after this point go into this same
        // registered object.
        Npth.addAttachUserData(npthAttachUserData, CrashType.ALL);

        if (config.getCrashUploadHandler() != null) {
            CrashUploadHandler.set(config.getCrashUploadHandler());
        }

        // Both conditions must hold. With the builder default of allowSubProcessSubmit false, the
        // block is skipped.
        if (config.isAllowSubProcessSubmit() && config.isGameProcess()) {
            String packageName = application.getApplicationContext().getPackageName();
            if (!TextUtils.isEmpty(packageName)) {
                b_2.setCurProcessName(packageName);
            }
        }

        // Inverts the process flag: the default game process (true) passes false here, and a
        // non-game process passes true.
        boolean isRegisterNativeCrash = !config.isGameProcess();
        Npth.init(application.getApplicationContext(), new CrashCommonParams(config), true, isRegisterNativeCrash, true);
        Log.d(TAG, "npth init, native = " + isRegisterNativeCrash);
        Npth.registerSdk(2292, getSdkVersion());

        application.registerActivityLifecycleCallbacks(new GameActivityTracker(config.getGameActivityName(), application.getApplicationContext()));
        CrashServiceReadyLog.logReady(application.getApplicationContext());
    }

    /**
     * 上报 Crash
     */
    public final void reportCrash(final String name, final String reason, final String data, final Map<String, String> filters, final Map<String, String> customs) {
        // Returns only when all three strings are null or empty. A single non-empty field is
        // enough to report.
        if (TextUtils.isEmpty(data) && TextUtils.isEmpty(name) && TextUtils.isEmpty(reason)) {
            Log.w(TAG, "report content null");
            return;
        }

        // Assembly and upload run inside the posted Runnable, so this method returns before
        // anything is sent. Throwables there are caught and passed to y_2.e, not to the caller.
        n_2.getDefaultHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    com.bytedance.crash.entity.b_2 report = com.bytedance.crash.entity.b_2.wrapGame(NpthBus.getApplicationContext(), name, reason, data);
                    com.bytedance.crash.runtime.assembly.d_2 dAssembly = com.bytedance.crash.runtime.assembly.d_2.getInstance();
                    // The assembled result replaces report before filters and customs are added,
                    // so they land on the assembled object.
                    report = dAssembly.assemblyCrash(CrashType.GAME, report);
                    if (filters != null) {
                        // A null filters or customs map skips that step. Otherwise each entry is
                        // added with the value read by its key.
                        for (String key : filters.keySet()) {
                            report.addFilter(key, filters.get(key));
                        }
                    }

                    if (customs != null) {
                        for (String key : customs.keySet()) {
                            report.addCustom(key, customs.get(key));
                        }
                    }
                    com.bytedance.crash.upload.f_2.getInstance().uploadGame(report.getJson());
                } catch (Throwable e) {
                    y_2.e(e);
                }
            }
        });
    }

}
