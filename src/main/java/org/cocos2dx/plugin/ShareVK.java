/*
 * Signs a player in to VK and keeps the signed-in user's id, name and access token for the game to
 * read by key. configDeveloperInfo must run first, since it starts the token tracker and
 * initializes the SDK. login reports a cached success, fetches the user when a valid token exists,
 * or opens the VK login screen. A new token then passes through the tracker to getUserInformation,
 * whose listener fills the data table and reports the outcome. Results go to ShareWrapper on the
 * main thread, or are held while the game is paused and sent on resume.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.appevents.AppEventsLogger;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareVK implements InterfaceShare {
    /**
     * Permissions requested from VK when the login screen is opened.
     */
    private static final String[] sMyScope = new String[]{ "friends", "docs" };

    /**
     * Values for mPendingAction, where 0 means no result is being held.
     */
    private static int PENDING_ACTION_LOGIN_SUCCESS = 1;
    private static int PENDING_ACTION_LOGIN_FAILED = 2;

    protected Context mContext = null;
    protected ShareVK mAdapter;

    protected String mAppKey;
    protected String mAppSecret;
    /**
     * getValue reads this; it is cleared on logout, on a failed login and when the token goes
     * away.
     */
    private Hashtable<String, String> mDictinaryData = new Hashtable();

    /**
     * Holds at most one result, so a later send while paused overwrites an earlier one.
     */
    private int mPendingAction = 0;
    private boolean mIsLoginSuccess = false;
    /**
     * Only login sets this, so a successful user fetch is reported only for a login the game asked
     * for; a token change alone fills the data silently.
     */
    private boolean mIsInLoginProcess = false;
    private boolean mIsGamePaused = false;
    private boolean mIsInited = false;

    public ShareVK(Context context) {
        this.mContext = context;
        mAdapter = this;
    }

    /**
     * Passes the login screen's result to the VK SDK; when the SDK returns false, the data is
     * cleared and failure is reported at once.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        VKCallback<VKAccessToken> tempCallback = new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // User passed Authorization
                // Nothing is reported here; the token tracker sees the new token and fetches the
                // user, which reports success.
            }

            @Override
            public void onError(VKError error) {
                // User didn't pass Authorization
                mDictinaryData.clear();
                sendLoginFailed();
                mIsLoginSuccess = false;
            }
        };

        if (!VKSdk.onActivityResult(requestCode, resultCode, data, tempCallback)) {
            mDictinaryData.clear();
            sendLoginFailed();
            mIsLoginSuccess = false;
        }
    }

    //////////////////////////////////////////////////////////////////////
    //  Interface

    public void configDeveloperInfo(Hashtable<String, String> devInfo) {
        // Runs once, so later calls with other keys are ignored.
        if (true != mIsInited) {
            mIsInited = true;
            mAppKey = devInfo.get("AppID");
            mAppSecret = devInfo.get("AppSecret");

            // The tracker is started before the SDK is initialized, so it is already listening for
            // token changes the SDK reports.
            mVkAccessTokenTracker.startTracking();
            VKSdk.initialize(mContext.getApplicationContext());
        }
    }

    public void login() {
        // A cached success is reported again without contacting VK.
        if (true == mIsLoginSuccess) {
            sendLoginSuccess();
        } else {
            mIsInLoginProcess = true;
            // A stored, unexpired token skips the login screen, and only the user data is fetched,
            // on the main thread.
            if (true == isLoggedIn()) {
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        getUserInformation();
                    }
                });
            } else {
                // Casts the context, so the plugin must have been built with an Activity.
                VKSdk.login((Activity) mContext, sMyScope);
            }
        }
    }

    public void logout() {
        VKSdk.logout();
        mDictinaryData.clear();
        mIsLoginSuccess = false;
    }

    public void share(Hashtable<String, String> devInfo) {

    }

    /**
     * Returns an empty string for unknown keys or before a user fetch succeeds; the keys filled
     * are name, email, id and token.
     */
    public String getValue(String key) {
        if (mDictinaryData != null && mDictinaryData.containsKey(key)) {
            return mDictinaryData.get(key);
        }
        return "";
    }

    public void setDebugMode(boolean debug) {

    }

    public String getSDKVersion() {
        return null;
    }

    public String getPluginVersion() {
        return null;
    }

    /**
     * Token changes, including the one after the login screen returns, drive the user fetch that
     * reports success.
     */
    VKAccessTokenTracker mVkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            if (newToken != null) {
                // User successfully signed in
                getUserInformation();
            } else {
                // Logged out: clear saved data
                mDictinaryData.clear();
                mIsLoginSuccess = false;
            }
        }
    };

    /**
     * Treats a token as valid only if it exists and has not expired.
     */
    private boolean isLoggedIn() {
        VKAccessToken token = VKAccessToken.currentToken();
        return token != null && !token.isExpired();
    }


    VKRequest.VKRequestListener mRequestListener = new VKRequest.VKRequestListener() {
        @Override
        public void onComplete(VKResponse response) {
            String tempID;
            String tempName;
            String tempToken;
            try {
                // Set before parsing; if parsing throws, the logout in the catch block resets it
                // to false.
                mIsLoginSuccess = true;

                // Expects the users.get reply as an array and reads its first entry, the current
                // user.
                JSONArray arr = response.json.getJSONArray("response");
                JSONObject obj = arr.getJSONObject(0);

                VKAccessToken token2 = VKAccessToken.currentToken();

                // For example, first_name "A" and last_name "B" are stored as "AB".
                tempName = obj.getString("first_name") + obj.getString("last_name");
                tempID = obj.getString("id");
                // If the token was cleared in the meantime, token2 is null, which throws and lands
                // in the catch block.
                tempToken = token2.accessToken;

                mDictinaryData.put("name", tempName);
                mDictinaryData.put("email", tempName);
                mDictinaryData.put("id", tempID);
                mDictinaryData.put("token", tempToken);

                if (true == mIsInLoginProcess) {
                    sendLoginSuccess();
                }
            } catch (Exception e) {
                // A missing field or a null token reports failure and then logs out, clearing the
                // token and the data.
                sendLoginFailed();
                logout();
            }
            // Ends the login on both the success and failure paths.
            mIsInLoginProcess = false;
        }

        @Override
        public void onError(VKError error) {
            // A failed user request ends a login in progress with a failure.
            if (true == mIsInLoginProcess) {
                sendLoginFailed();
            }
            mIsInLoginProcess = false;
        }

        @Override
        public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
        }

        @Override
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    };

    public void getUserInformation() {
        if (VKAccessToken.currentToken() != null) {
            // Without a current token, no request is sent and no result is reported, so a login in
            // progress stays open.
            VKRequest tempRequest = VKApi.users().get(VKParameters.from("fields", "id,first_name,last_name"));
            // Sends the request over a secure connection and does not use the device's system
            // language.
            tempRequest.secure = true;
            tempRequest.useSystemLanguage = false;
            tempRequest.executeWithListener(mRequestListener);
        }
    }

    public void sendLoginSuccess() {
        // While the game is paused, the result is stored instead of sent, and onResume delivers
        // it.
        if (true == mIsGamePaused) {
            mPendingAction = PENDING_ACTION_LOGIN_SUCCESS;
        } else {
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Sends code 4 with an empty message to the game.
                    ShareWrapper.onShareResult(mAdapter, 4, "");
                }
            });
            mPendingAction = 0;
        }
    }

    public void sendLoginFailed() {
        if (true == mIsGamePaused) {
            mPendingAction = PENDING_ACTION_LOGIN_FAILED;
        } else {
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Sends code 5 with an empty message to the game.
                    ShareWrapper.onShareResult(mAdapter, 5, "");
                }
            });
            mPendingAction = 0;
        }
    }

    public void onPause() {
        // Marked paused first, so results that arrive during the pause are held.
        mIsGamePaused = true;
        try {
            // Any exception from the event logger is ignored.
            AppEventsLogger.deactivateApp(mContext);
        } catch (Exception e) {

        }
    }

    public void onResume() {
        try {
            // The paused flag is cleared first, so the send below reaches the game at once instead
            // of being held again.
            mIsGamePaused = false;
            if (PENDING_ACTION_LOGIN_SUCCESS == mPendingAction) {
                sendLoginSuccess();
                mPendingAction = 0;
            }
            if (PENDING_ACTION_LOGIN_FAILED == mPendingAction) {
                sendLoginFailed();
                mPendingAction = 0;
            }
            // Activated last, so an error from the event logger cannot keep results held back.
            AppEventsLogger.activateApp(mContext);
        } catch (Exception e) {

        }
    }
}
