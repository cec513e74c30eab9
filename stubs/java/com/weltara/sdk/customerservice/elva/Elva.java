package com.weltara.sdk.customerservice.elva;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.weltara.sdk.customerservice.base.CustomerServiceBase;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Stand-in for the Elva customer-service SDK (an outside service, not rebuilt): init keeps the
 * config, show opens a dialog on the Activity with the app's id and the parameters given.
 */
public class Elva extends CustomerServiceBase {
    private static final String TAG = "Elva";
    private static final Elva sInstance = new Elva();
    private HashMap<String, Object> mConfig;

    public static Elva getInstance() {
        return sInstance;
    }

    @Override
    public String getSDKVersion() {
        return "stand-in";
    }

    @Override
    public boolean init(Activity activity, HashMap<String, Object> hashMap) {
        mConfig = hashMap;
        Log.i(TAG, "init " + hashMap);
        return true;
    }

    @Override
    public boolean show(Activity activity, HashMap<String, Object> hashMap) {
        if (mConfig == null || activity == null) {
            return false;
        }
        Log.i(TAG, "show " + hashMap);
        new AlertDialog.Builder(activity).setTitle("Customer service " + mConfig.get("appId"))
                .setMessage(new TreeMap<String, Object>(hashMap).toString()).show();
        return true;
    }
}
