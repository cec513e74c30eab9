package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vk.sdk.api.VKError;

import java.util.Arrays;

/**
 * Stand-in for the VK SDK (a sign-in service, not rebuilt). login starts an authorization that the
 * host answers for a result, as the VK app would: RESULT_OK with the signed-in account's
 * access_token, user_id, first_name and last_name, or a cancelled result.
 */
public class VKSdk {
    private static final String TAG = "VKSdk";
    public static final String ACTION_AUTHORIZE = "com.vk.sdk.AUTHORIZE";
    public static final int VK_SDK_REQUEST_CODE = 61992;

    public static void initialize(Context context) {
        Log.i(TAG, "initialize " + context.getPackageName());
    }

    public static void login(Activity activity, String... scope) {
        Intent intent = new Intent(ACTION_AUTHORIZE).putExtra("scope", Arrays.toString(scope));
        activity.startActivityForResult(intent, VK_SDK_REQUEST_CODE);
    }

    public static void logout() {
        VKAccessToken.setCurrent(null);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data,
                                           VKCallback<VKAccessToken> callback) {
        if (requestCode != VK_SDK_REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null) {
            VKAccessToken token = new VKAccessToken(data.getStringExtra("access_token"),
                    data.getStringExtra("user_id"), data.getStringExtra("first_name"),
                    data.getStringExtra("last_name"));
            VKAccessToken.setCurrent(token);
            callback.onResult(token);
        } else {
            callback.onError(new VKError(VKError.VK_CANCELED));
        }
        return true;
    }
}
