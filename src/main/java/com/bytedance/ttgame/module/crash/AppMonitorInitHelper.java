/*
 * Starts the app-monitoring library once per process. init checks the context, claims a one-shot
 * flag, and builds a process config named after the package. It then builds a settings object with
 * app identity, block detection, a dynamic-params callback and region-chosen endpoints, and passes
 * it to start. The private URL helpers choose one of two host sets by comparing the region to 20.
 * Any throwable during setup is logged and swallowed, and the flag stays set, so a failed start is
 * not retried.
 */
package com.bytedance.ttgame.module.crash;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.bytedance.apm.a_2;
import com.bytedance.apm.config.c_2;
import com.bytedance.apm.config.e_2;
import com.ss.android.common.applog.AppLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@Keep
public class AppMonitorInitHelper {

    public static final int DEFAULT_REGION = 0;
    /**
     * Process-wide guard. The first init with a non-null context sets it to true, and every later
     * call returns before touching the library, even if that first attempt threw.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private static String getConfigUrl(int serverRegion) {
        return isAmerica(serverRegion) ? "https://monitor-va.example/monitor/appmonitor/v2/settings"
                : "https://monitor-sg.example/monitor/appmonitor/v2/settings";
    }

    private static String getExceptionUrl(int serverRegion) {
        return isAmerica(serverRegion) ? "https://monitor-va.example/monitor/collect/c/exception"
                : "https://monitor-sg.example/monitor/collect/c/exception";
    }

    private static String getReportUrl(int serverRegion) {
        return isAmerica(serverRegion) ? "https://monitor-va.example/monitor/collect/"
                : "https://monitor-sg.example/monitor/collect/";
    }

    /**
     * Only the exact value 20 selects the first host set. Every other value, including
     * DEFAULT_REGION 0 and negatives, gets the second.
     */
    private static boolean isAmerica(int serverRegion) {
        return serverRegion == 20;
    }

    static void init(Context context, String deviceId, String version,
                     String channel, String versionCode, long uid, int aid, int serverRegion, Map<String, String> params) {

        if (context == null) {
            return;
        }
        // compareAndSet makes the claim atomic, so of two racing callers only one proceeds. A null
        // context returns earlier without claiming the flag, which leaves a later call free to
        // initialize.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("git_sha", "e0a4faa4");
            jsonObject.put("git_branch", "release_3.14.0.0");
            jsonObject.put("sdkVersion", "3.14.0.0");

            c_2 jInitConfig =
                    c_2.builder()
                            .processName(context.getPackageName())
                            .build();
            // The a_2 instance gets init with the process config here, before start receives the
            // settings built below.
            a_2.getInstance().init(context, jInitConfig);

            e_2.a_2 settingBuilder = e_2.builder();
            settingBuilder.aid(aid).deviceId(deviceId).appVersion(version)
                    .updateVersionCode(versionCode).channel(channel).blockDetect(true)
                    .seriousBlockDetect(true).blockThresholdMs(2500).useDefaultTTNetImpl(false)
                    .batteryDetect(false).params(jsonObject)
                    .dynamicParams(new com.bytedance.apm.core.c_2() {
                        @Override
                        public Map<String, String> getCommonParams() {
                            // A fresh map is built on every call, so later changes to the caller's
                            // params map show up on the next call.
                            final Map<String, String> extraParams = new HashMap<>();
                            extraParams.put("game_sdk_type", "gapp");
                            // game_sdk_type is put before the caller's entries, so a caller key
                            // with that name overwrites it.
                            if (params != null && params.size() > 0) {
                                Set<String> keySet = params.keySet();
                                for (String key : keySet) {
                                    extraParams.put(key, params.get(key));
                                }
                            }
                            return extraParams;
                        }

                        @Override
                        public long getUid() {
                            // Returns the uid captured when init ran; later uid changes are not
                            // seen.
                            return uid;
                        }

                        @Override
                        public String getSessionId() {
                            return AppLog.getSessionKey();
                        }
                    })
                    .enableMultiProcessRequestSetting(true)
                    // setting
                    .configFetchUrl(Collections.singletonList(getConfigUrl(serverRegion)))
                    // monitor
                    .defaultReportUrls(Collections.singletonList(getReportUrl(serverRegion)))
                    // exception
                    .exceptionLogDefaultReportUrls(
                            Collections.singletonList(getExceptionUrl(serverRegion))
                    );
            // Reached only if every builder step above succeeded; any exception skips the start
            // call and goes to the catch.
            a_2.getInstance().start(settingBuilder.build());
            Log.d("CrashService", "init app monitor success");
        } catch (Throwable e) {
            Log.e("CrashService", "init app monitor failed, " + e.toString());
        }
    }

}
