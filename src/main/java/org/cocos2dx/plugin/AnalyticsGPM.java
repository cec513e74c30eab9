/*
 * Connects the game's scripts to a crash-reporting service. The generic analytics methods are
 * empty, and the real work starts in initGPM. initGPM builds a crash config from a JSON object and
 * initialises the service with the context as an Activity. Only after that succeeds does it post a
 * CrashDataRunnable to the main thread to register the Lua stack hooks. The user-data setters each
 * post their service call to the main thread and drop any exception silently.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bytedance.ttgame.module.crash.CrashInitConfig;
import com.bytedance.ttgame.module.crash.CrashService;
import com.bytedance.ttgame.module.crash.IScriptCallback;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsGPM implements InterfaceAnalytics {
	String TAG = "AnalyticsGPM";
	AnalyticsGPM mAdapter;
	Context mContext;
	boolean mIsDebugMode = false;
	private boolean mIsInited = false;
	/**
	 * Created once in the constructor and read by CrashDataRunnable, which registers it as the
	 * script stack callback.
	 */
	LuaScriptCallback luaCallback;

	public AnalyticsGPM(Context context) {
		this.luaCallback = new LuaScriptCallback();
		this.mContext = context;
		mAdapter = this;
	}
	
	@Override
	public void setDebugMode(boolean debug) {
	}

	@Override
	public void startSession(final String appKey) {
	}

	@Override
	public void stopSession() {
	}

	@Override
	public void setSessionContinueMillis(final int millis) {
	}

	@Override
	public void setCaptureUncaughtException(boolean isEnabled) {
	}

	@Override
	public void logEvent(String eventId) {
	}

	@Override
	public void logEvent(String eventId, Hashtable<String, String> paramMap) {
	}

	@Override
	public void logTimedEventBegin(String eventId) {
	}

	@Override
	public void logTimedEventEnd(String eventId) {
	}

	@Override
	public void logError(final String errorId, final String message) {
	}

	/**
	 * Expects "Param1" as the key and "Param2" as the value, so {"Param1":"level","Param2":"7"}
	 * adds level=7 as a custom param; if either is absent nothing is sent.
	 */
	public void setUserData(final JSONObject params) {
		PluginWrapper.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (params.has("Param1") && params.has("Param2")) {
						String key = params.getString("Param1");
						String value = params.getString("Param2");
						Map<String, String> map = new HashMap();
						map.put(key, value);
						CrashService.getInstance().addCustomParams(map);
					}
				} catch (Throwable e) {
				}
			}
		});
	}

	public void setUserSceneTag(final int tag) {
		PluginWrapper.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				// The int is sent as its decimal string, so a tag of 3 becomes "3".
				CrashService.getInstance().addSceneTag(String.valueOf(tag));
			}
		});
	}
	
	public void setUserInformation(final JSONObject params) {
		PluginWrapper.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				try {
					// getString throws when "userID" is absent, which jumps to the empty catch, so
					// deviceID is then not set either.
					String userID = params.getString("userID");
					if (userID != null) {
						CrashService.getInstance().setUserId(userID);
					}
					String deviceID = params.getString("deviceID");
					if (deviceID != null) {
						CrashService.getInstance().setDeviceId(deviceID);
					}
				} catch (Throwable e) {
				}
			}
		});
	}

	public void initGPM(final JSONObject params) {
		try {
			// Absent keys fall back: aid and channel to null, serverRegion to -1, debug to false,
			// and gameActivityName to the context's runtime class name.
			CrashInitConfig config = new CrashInitConfig.Builder().aid(params.optString("aid", null))
					.channel(params.optString("channel", null)).appName(params.optString("appName"))
					.serverRegion(params.optInt("serverRegion", -1)).debug(params.optBoolean("debug"))
					.gameActivityName(params.optString("gameActivityName", mContext.getClass().getName())).build();
			// A context that is not an Activity throws ClassCastException here, which is logged
			// and ends the call.
			CrashService.getInstance().init((Activity) mContext, config);
		} catch (Throwable e) {
			Log.e(TAG, "initGPM failed: " + e.getMessage());
			return;
		}
		// Reached only when init succeeded, since the catch returns first.
		PluginWrapper.runOnMainThread(new CrashDataRunnable(this));
	}

	@Override
	public String getSDKVersion() {
		return null;
	}

	@Override
	public String getPluginVersion() {
		return null;
	}

	/**
	 * Gives the crash service script-level details: the live Lua stack from native code, plus a
	 * fixed name and reason.
	 */
	class LuaScriptCallback implements IScriptCallback {
		LuaScriptCallback() {
		}

		@Override   
		public String getCrashStack() {
			return nativeGetLuaStack();
		}

		@Override   
		public String getCrashName() {
			return "lua stack";
		}

		@Override   
		public String getCrashReason() {
			return "unknown";
		}

	}
	/**
	 * Implemented in native code; CrashDataListener also calls it directly for ANR reports.
	 */
	static native String nativeGetLuaStack();
}
