/*
 * Reads a map entry as a string or an int, returning "" or 0 instead of throwing when the map is
 * null, the key is missing or the value cannot be converted.
 */
package com.weltara.sdk.tools;

import android.util.Log;

import java.util.Map;

public class MapUtil {
    public static String getStringValue(Map<String,Object> map, String key) {
        String sValue = "";

        if(map != null){
            try {
                // A missing key or null value throws a NullPointerException here, caught below, so
                // the result stays "".
                sValue = map.get(key).toString();
            }catch (Throwable e){
                Log.w("MapUtil", "getStringValue, Throwable: " + e.toString());
            }
        }

        if(sValue == null){
            sValue = "";
        }

        return sValue;
    }

    public static int getIntValue(Map<String,Object> map, String key) {
        int nValue = 0;

        if(map != null){
            try {
                // Only whole-number text parses: "12" gives 12, while "1.5" or a missing key gives
                // 0.
                nValue = Integer.parseInt(map.get(key).toString());
            }catch (Throwable e){
                Log.w("MapUtil", "getIntValue, Throwable: " + e.toString());
            }
        }

        return nValue;
    }
}
