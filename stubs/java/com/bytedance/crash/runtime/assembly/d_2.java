package com.bytedance.crash.runtime.assembly;

import com.bytedance.crash.AttachUserData;
import com.bytedance.crash.CrashType;
import com.bytedance.crash.ICommonParams;
import com.bytedance.crash.IScriptCallback;
import com.bytedance.crash.Npth;
import com.bytedance.crash.entity.b_2;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the npth crash SDK's report assembly (not served): adds the crash type, the common
 * params, the tags, the script stack and the attach-user-data registered for that type.
 */
public class d_2 {
    private static final d_2 INSTANCE = new d_2();

    public static d_2 getInstance() {
        return INSTANCE;
    }

    public b_2 assemblyCrash(CrashType type, b_2 report) {
        report.put("crash_type", type.name());
        ICommonParams params = Npth.getCommonParams();
        if (params != null) {
            report.put("header", new JSONObject(params.getCommonParams()));
        }
        for (Map.Entry<String, String> tag : Npth.getTags().entrySet()) {
            report.addFilter(tag.getKey(), tag.getValue());
        }
        IScriptCallback script = Npth.getScriptCallback();
        if (script != null) {
            try {
                report.put("script_stack", new JSONObject(script.getScriptStackWhenCrash()));
            } catch (Exception e) {
                report.put("script_stack", String.valueOf(e));
            }
        }
        for (AttachUserData data : Npth.getAttachUserData(type)) {
            Map<? extends String, ? extends String> map = data.getUserData(type);
            if (map != null) {
                for (Map.Entry<? extends String, ? extends String> entry : map.entrySet()) {
                    report.addCustom(entry.getKey(), entry.getValue());
                }
            }
        }
        return report;
    }
}
