/*
 * Immutable bundle of crash-service settings produced by the nested Builder. Callers chain
 * setters, then build runs checkValid and passes every builder field, in the constructor's
 * positional order, to the private constructor. The getters return what was stored. Builder
 * defaults fill the optional fields: empty strings, game process true, default device id true,
 * other flags false. gameActivityName, aid, channel and serverRegion must be set, or build throws
 * IllegalArgumentException.
 */
package com.bytedance.ttgame.module.crash;

import androidx.annotation.Keep;

import com.bytedance.crash.upload.CrashUploadHandler;
import com.ss.android.common.applog.UrlConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * CrashService 初始化参数配置
 */
@Keep
public class CrashInitConfig {

    private final boolean debug;
    private final boolean isEmulator;
    private final String emulatorType;
    /**
     * Handed to the GameActivityTracker that CrashService.init registers. checkValid rejects null.
     */
    private final String gameActivityName;
    private final String aid;
    private final String deviceId;
    private final String userId;
    private final String channel;
    /**
     * In CrashService.init, true stops native crash registration and, together with
     * allowSubProcessSubmit, sets the current process name from the package.
     */
    private final boolean isGameProcess;
    private final boolean useDefaultDeviceId;
    /**
     * Boxed, but build always supplies an int that passed checkValid, so a built config never
     * holds null here.
     */
    private final Integer serverRegion;
    /**
     * This is the builder's own accumulated map, not a copy.
     */
    private final Map<String, Object> params;
    private final UrlConfig urlConfig;
    private final INetworkClient networkClient;
    private final String appName;
    private final OnDeviceConfigReadyListener listener;
    private final CrashUploadHandler crashUploadHandler;
    /**
     * Has effect in CrashService.init only when isGameProcess is also true.
     */
    private final boolean allowSubProcessSubmit;

    private final boolean disableInternalSdkMonitorInit;
    private final boolean disableInternalAppMonitorInit;

    /**
     * Argument order must match the call in build exactly. Many neighbouring parameters share the
     * type String or boolean, so a swapped pair would still compile.
     */
    private CrashInitConfig(boolean debug, boolean isEmulator, String emulatorType, String gameActivityName, String aid, String deviceId, String userId, String channel,
                            boolean isGameProcess, boolean useDefaultDeviceId, Integer serverRegion, Map<String, Object> params,
                            UrlConfig urlConfig,
                            INetworkClient networkClient, String appName, OnDeviceConfigReadyListener listener, CrashUploadHandler crashUploadHandler, boolean allowSubProcessSubmit, boolean disableInternalSdkMonitorInit, boolean disableInternalAppMonitorInit) {
        this.debug = debug;
        this.isEmulator = isEmulator;
        this.emulatorType = emulatorType;
        this.gameActivityName = gameActivityName;
        this.aid = aid;
        this.deviceId = deviceId;
        this.userId = userId;
        this.channel = channel;
        this.isGameProcess = isGameProcess;
        this.useDefaultDeviceId = useDefaultDeviceId;
        this.serverRegion = serverRegion;
        this.params = params;
        this.urlConfig = urlConfig;
        this.networkClient = networkClient;
        this.appName = appName;
        this.listener = listener;
        this.crashUploadHandler = crashUploadHandler;
        this.allowSubProcessSubmit = allowSubProcessSubmit;
        this.disableInternalSdkMonitorInit = disableInternalSdkMonitorInit;
        this.disableInternalAppMonitorInit = disableInternalAppMonitorInit;
    }

    public final String getAid() {
        return aid;
    }

    public String getAppName() {
        return appName;
    }

    public final String getChannel() {
        return channel;
    }

    public CrashUploadHandler getCrashUploadHandler() {
        return crashUploadHandler;
    }

    /**
     * Reads the same field as isDebug; the two accessors are interchangeable.
     */
    public final boolean getDebug() {
        return debug;
    }

    public OnDeviceConfigReadyListener getDeviceConfigListener() {
        return listener;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final String getEmulatorType() {
        return emulatorType;
    }

    public final String getGameActivityName() {
        return gameActivityName;
    }

    public INetworkClient getNetworkClient() {
        return networkClient;
    }

    public final Map<String, Object> getParams() {
        return params;
    }

    public final Integer getServerRegion() {
        return serverRegion;
    }

    public UrlConfig getUrlConfig() {
        return urlConfig;
    }

    public final String getUserId() {
        return userId;
    }

    public boolean isAllowSubProcessSubmit() {
        return allowSubProcessSubmit;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isDisableInternalAppMonitorInit() {
        return disableInternalAppMonitorInit;
    }

    public boolean isDisableInternalSdkMonitorInit() {
        return disableInternalSdkMonitorInit;
    }

    public final boolean isEmulator() {
        return isEmulator;
    }

    public final boolean isGameProcess() {
        return isGameProcess;
    }

    public boolean isUseDefaultDeviceId() {
        return useDefaultDeviceId;
    }

    /**
     * Fields start at their defaults and change only through the chained setters. Nothing is
     * validated until build.
     */
    @Keep
    public final static class Builder {
        private boolean debug = false;
        private boolean isEmulator = false;
        private String emulatorType = "";
        private String gameActivityName;
        private String aid;
        private String deviceId = "";
        private String userId = "";
        private String channel;
        private boolean isGameProcess = true;
        private boolean useDefaultDeviceId = true;
        /**
         * -1 is the not-set sentinel that checkValid rejects. Any other int passes, including 0.
         */
        private int serverRegion = -1;
        /**
         * Starts as an empty map, so params can merge into it and build never passes null.
         */
        private Map<String, Object> params = new HashMap<>();
        private UrlConfig urlConfig;
        private INetworkClient networkClient;
        private String appName = "";
        private OnDeviceConfigReadyListener listener;
        private CrashUploadHandler crashUploadHandler;
        private boolean allowSubProcessSubmit = false;
        private boolean disableInternalSdkMonitorInit = false;
        private boolean disableInternalAppMonitorInit = false;

        /**
         * Checks run in this order and throw on the first failure. For the three strings only null
         * is tested, so an empty string passes.
         */
        private void checkValid() {
            if (gameActivityName == null) {
                throw new IllegalArgumentException("Must set a gameActivityName!");
            }
            if (aid == null) {
                throw new IllegalArgumentException("Must set aid!");
            }
            if (channel == null) {
                throw new IllegalArgumentException("Must set channel!");
            }
            if (serverRegion == -1) {
                throw new IllegalArgumentException("Please set correct serverRegion, current is " + serverRegion);
            }
        }

        public final Builder aid(String aid) {
            this.aid = aid;
            return this;
        }

        public final Builder allowSubProcessSubmit(boolean allowSubProcessSubmit) {
            this.allowSubProcessSubmit = allowSubProcessSubmit;
            return this;
        }

        public final Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        /**
         * The same builder can build again. Every config it produces then shares its params map,
         * so later params calls change all of them.
         */
        public final CrashInitConfig build() {
            checkValid();
            return new CrashInitConfig(debug, isEmulator, emulatorType, gameActivityName, aid,
                    deviceId, userId, channel, isGameProcess, useDefaultDeviceId, serverRegion, params, urlConfig,
                    networkClient, appName, listener, crashUploadHandler, allowSubProcessSubmit, disableInternalSdkMonitorInit, disableInternalAppMonitorInit);
        }

        public final Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public final Builder crashUploadHandler(CrashUploadHandler crashUploadHandler) {
            this.crashUploadHandler = crashUploadHandler;
            return this;
        }

        public final Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public final Builder deviceConfigReadyListener(OnDeviceConfigReadyListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Passing null replaces the empty-string default with null, because checkValid never looks
         * at deviceId, userId or appName.
         */
        public final Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public final Builder disableInternalAppMonitorInit(boolean disableInternalAppMonitorInit) {
            this.disableInternalAppMonitorInit = disableInternalAppMonitorInit;
            return this;
        }

        public final Builder disableInternalSdkMonitorInit(boolean disableInternalSdkMonitorInit) {
            this.disableInternalSdkMonitorInit = disableInternalSdkMonitorInit;
            return this;
        }

        public final Builder emulatorType(String emulatorType) {
            this.emulatorType = emulatorType;
            return this;
        }

        public final Builder gameActivityName(String gameActivityName) {
            this.gameActivityName = gameActivityName;
            return this;
        }

        public final Builder isEmulator(boolean isEmulator) {
            this.isEmulator = isEmulator;
            return this;
        }

        public final Builder isGameProcess(boolean isGameProcess) {
            this.isGameProcess = isGameProcess;
            return this;
        }

        public final Builder networkClient(INetworkClient networkClient) {
            this.networkClient = networkClient;
            return this;
        }

        /**
         * Merges rather than replaces. Null or empty input is ignored, and a repeated key keeps
         * the newest value: params({a=1}) then params({a=2,b=3}) leaves {a=2,b=3}.
         */
        public final Builder params(Map<String, Object> params) {
            if (params != null && !params.isEmpty()) {
                this.params.putAll(params);
            }
            return this;
        }

        /**
         * Any int is stored here; only -1 is caught later, by checkValid.
         */
        public final Builder serverRegion(int serverRegion) {
            this.serverRegion = serverRegion;
            return this;
        }

        public final Builder urlConfig(UrlConfig urlConfig) {
            this.urlConfig = urlConfig;
            return this;
        }

        public final Builder useDefaultDeviceId(boolean useDefaultDeviceId) {
            this.useDefaultDeviceId = useDefaultDeviceId;
            return this;
        }

        public final Builder userId(String userId) {
            this.userId = userId;
            return this;
        }
    }
}
