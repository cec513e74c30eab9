package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the VK SDK (a sign-in service, not rebuilt): users.get is answered on the main
 * thread from the signed-in account, with the fields asked for (id, first_name, last_name).
 */
public class VKRequest {
    public enum VKProgressType { Download, Upload }

    public boolean secure;
    public boolean useSystemLanguage;
    private final String method;
    private final VKParameters parameters;

    VKRequest(String method, VKParameters parameters) {
        this.method = method;
        this.parameters = parameters;
    }

    public void executeWithListener(final VKRequestListener listener) {
        final VKAccessToken token = VKAccessToken.currentToken();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only users.get is answered, and only from the current token; any other method
                // fails with VK_API_ERROR. The VK SDK instead sends every request to VK's API over
                // the network and passes on the JSON it gets back.
                if (token == null || !"users.get".equals(method)) {
                    listener.onError(new VKError(VKError.VK_API_ERROR));
                    return;
                }
                try {
                    JSONObject user = new JSONObject();
                    for (String field : String.valueOf(parameters.get("fields")).split(",")) {
                        if ("id".equals(field)) user.put("id", token.userId);
                        if ("first_name".equals(field)) user.put("first_name", token.firstName);
                        if ("last_name".equals(field)) user.put("last_name", token.lastName);
                    }
                    VKResponse response = new VKResponse();
                    response.json = new JSONObject().put("response", new JSONArray().put(user));
                    listener.onComplete(response);
                } catch (Exception e) {
                    listener.onError(new VKError(VKError.VK_API_ERROR));
                }
            }
        });
    }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        public void onProgress(VKProgressType progressType, long bytesLoaded, long bytesTotal) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    }
}
