package com.bytedance.crash.entity;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the npth crash SDK (not served): one crash report as JSON, with its filters and
 * custom data.
 */
public class b_2 {
    private final JSONObject json = new JSONObject();

    public static b_2 wrapGame(Context context, String name, String reason, String data) {
        b_2 report = new b_2();
        report.put("name", name);
        report.put("reason", reason);
        report.put("data", data);
        report.put("package", context == null ? null : context.getPackageName());
        return report;
    }

    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void putIn(String section, String key, String value) {
        JSONObject map = json.optJSONObject(section);
        if (map == null) {
            map = new JSONObject();
            put(section, map);
        }
        try {
            map.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void addFilter(String key, String value) {
        putIn("filters", key, value);
    }

    public void addCustom(String key, String value) {
        putIn("custom", key, value);
    }

    public JSONObject getJson() {
        return json;
    }
}
