/*
 * Converts between string maps and JSON: MapToJson flattens a map into a JSON object string with
 * URL-encoded values, while jsonToHashMap and jsonToList turn org.json objects and arrays into
 * plain HashMap and List trees. The last two call each other for nested values. In every method
 * here, a failure on one entry is logged and that entry is skipped.
 */
package com.weltara.sdk.tools;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

    public static String MapToJson(HashMap<String, String> map) {
        // Null or empty maps, and any failure outside the per-key loop, all yield an empty string.
        String result = "";
        try {
            if (map != null && !map.isEmpty()) {
                JSONObject jsonString = new JSONObject();
                for (Object key : map.keySet()) {
                    try {
                        String strKey = String.valueOf(key);
                        // A null value becomes the four-letter text null.
                        String strValue = String.valueOf(map.get(key));

                        // Every value except the one under key rank is URL-encoded; URLEncoder
                        // turns a space into + and a literal + into %2B, so the replace afterwards
                        // rewrites only spaces. Example: "a b+c" becomes "a+b%2Bc", then
                        // "a%20b%2Bc".
                        if (!strKey.contentEquals("rank")) {
                            strValue = URLEncoder.encode(strValue);

                            if (strValue != null) {
                                strValue = strValue.replace("+", "%20");
                            }
                        }

                        jsonString.put(strKey, strValue);
                    } catch (Throwable e) {
                        Log.e("JsonUtil", "MapToJson, JSONString  Throwable: " + e.toString());
                    }
                }

                result = jsonString.toString();
            }
        } catch (Throwable e) {
            Log.e("JsonUtil", "MapToJson, Throwable: " + e.toString());
        }

        if (result == null) {
            result = "";
        }

        return result;
    }

    public static HashMap<String, Object> jsonToHashMap(JSONObject json) {
        HashMap<String, Object> map = null;
        // Compares against the JSONObject.NULL sentinel object, not against Java null.
        if (json != JSONObject.NULL) {
            map = new HashMap<String, Object>();
            Iterator keysItr = json.keys();
            while (keysItr.hasNext()) {
                String key = (String) keysItr.next();
                try {
                    Object value = json.get(key);

                    // Nested arrays and objects are converted recursively, so the result holds no
                    // org.json containers; a JSONObject.NULL value is neither and is stored as is.
                    if (value instanceof JSONArray) {
                        value = jsonToList((JSONArray) value);
                    } else if (value instanceof JSONObject) {
                        value = jsonToHashMap((JSONObject) value);
                    }

                    if (value != null)
                        map.put(key, value);
                } catch (Throwable e) {
                    // A key whose value cannot be read is logged and left out of the map.
                    Log.e("JsonUtil", "jsonToHashMap, Throwable: " + e.toString());
                }
            }

        }
        return map;
    }

    public static List<Object> jsonToList(JSONArray array) {
        List<Object> list = null;
        if (array != JSONObject.NULL) {
            list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                try {
                    Object value = array.get(i);

                    if (value instanceof JSONArray) {
                        value = jsonToList((JSONArray) value);
                    } else if (value instanceof JSONObject) {
                        value = jsonToHashMap((JSONObject) value);
                    }

                    if (value != null)
                        list.add(value);
                } catch (Throwable e) {
                    // An element that cannot be read is logged and left out, so later elements
                    // shift down one index.
                    Log.e("JsonUtil", "jsonToList, Throwable: " + e.toString());
                }
            }
        }
        return list;
    }
}
