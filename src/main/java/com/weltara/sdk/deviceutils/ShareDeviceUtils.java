/*
 * Collects device, app and attribution values for reporting, and keeps most of them in the fields
 * of one shared instance. Building the instance starts a worker that looks up the advertising ID
 * and tracking flag, saves the ID in the activity's preferences, sets mIsPlayAdIdLoaded and then
 * calls CheckDeviceUniqueIdentifier. That method starts its own worker, which waits for the flag
 * and then joins a hashed device ID, the Android ID and the advertising ID into a stored unique
 * identifier. Most string getters compute a value only while the cached field is empty, and turn
 * null into "". Attribution names come from an analytics bridge found by reflection. The getters
 * read the static mContext and mActivity, which getInstance fills.
 */
package com.weltara.sdk.deviceutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.weltara.sdk.tools.ActivityUtil;
import com.weltara.sdk.tools.ContextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

public class ShareDeviceUtils {
	static final String TAG = "ShareDeviceUtils";
	
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static ShareDeviceUtils mInstance = null;
	
	public boolean mDebug = false;
	
	/**
	 * Becomes "service" or "library" once reloadPlayIds finds an ID through that route, and stays
	 * "" otherwise.
	 */
	String playAdIdSource = "";
	
	/**
	 * Written by the reloadPlayIds worker from the Play services info, or from the library
	 * fallback.
	 */
	Boolean isTrackingEnabled = false;
				
	String readWritePath = "";
	/**
	 * Empty until it is loaded from preferences or built by the identifier worker; an empty value
	 * is what makes CheckDeviceUniqueIdentifier do its work.
	 */
	String deviceUniqueIdentifier = "";
	String appName = "";
	String versionCode = "";
	String deviceId = "";
	String playAdId = "";
	String androidId = "";
	String macMd5 = "";
	String idfa = "";
	String idfv = "";
	String country = "";
	String language = "";
	String deviceName = "";
	String deviceType = "";
	String osType = "2";
	String osName = "android";
	String osVersion = "";
	String cpuType = "";
	String eventTime = "";

	float systemMemory = 0;
	String systemDisk = "";
	String networkName = "";
	String campaignName = "";
	String adGroupName = "";
	String creativeName = "";
	
	float availableMemory = 0;
	String availableDisk = "";
	
	/**
	 * Volatile because the reloadPlayIds worker writes it while the identifier worker polls it
	 * from another thread.
	 */
	volatile boolean mIsPlayAdIdLoaded = false;
	
	/**
	 * Only the first of these two classes that loads and yields an object is used.
	 */
	private final static String ADJUSTCLASS = "com.weltara.sdk.analytics.adjust.ShareAdjust";
	private final static String APPSFLYERCLASS = "com.weltara.sdk.analytics.appsflyer.ShareAppsflyer";
	
	/**
	 * Holds the name of the bridge class that was found, so GetAnalyticsValue can look up
	 * GetReportData on that class.
	 */
	private String analyticsClazz = "";
	private Object analyticsObj = null;
	
	/**
	 * Only ever assigned, never cleared, so once a worker exists later calls do not start another
	 * one.
	 */
	private Thread mThreadCheckDeviceUniqueIdentifier = null;
	
	public static ShareDeviceUtils getInstance(){
		// mContext is set before the instance is built because the constructor starts a thread
		// that reads it. The context is only filled while null; the activity follows the current
		// one whenever there is one, so a replaced activity is not kept.
		if (mContext == null) {
			mContext = ContextUtil.getApplicationContext();
		}
		Activity current = ActivityUtil.getInstance().getCurrentActivity();
		if (current != null) {
			mActivity = current;
		}
		if (mInstance == null) {
			// Construction starts the reloadPlayIds worker right away, and that worker reads
			// mContext and mActivity.
			mInstance = new ShareDeviceUtils();
		}
		return mInstance;
	}
	
	protected static Context mContext = null;
	protected static Activity mActivity = null;
	
	/**
	 * Multipliers, not sizes: MB is 1/1048576, so bytes * MB gives megabytes, e.g. 2147483648 * MB
	 * = 2048.
	 */
	private static final float KB = 1 / (float) 1024; 
	private static final float MB = KB / 1024;
	
	public ShareDeviceUtils() {
		reloadPlayIds();
	}
	
	// Tries the Adjust bridge first and falls back to the AppsFlyer one.
	private Object GetAnalyticsObj(){
		// Only tried while nothing is cached, so if neither class loads, each call tries both
		// again.
		if(analyticsObj == null){
			try {
				Class<?> clazz = Class.forName(ADJUSTCLASS);
				
				Method getInstance = clazz.getDeclaredMethod("getInstance");
				if(getInstance != null){
					// getInstance is static, so the receiver passed to invoke is ignored.
					analyticsObj = getInstance.invoke(clazz);
				}
				if (analyticsObj == null) {
					// If getInstance returns null, the class's no-argument constructor is used
					// instead.
					analyticsObj = clazz.newInstance();
				}
				analyticsClazz = clazz.getName();
			}catch (Throwable e1) {
				// Any throwable from the first class, such as the class or its getInstance method
				// not existing, moves on to the second class.
				try {
					Class<?> clazz = Class.forName(APPSFLYERCLASS);
					
					Method getInstance = clazz.getDeclaredMethod("getInstance");
					if(getInstance != null){
						analyticsObj = getInstance.invoke(clazz);
					}
					
					if (analyticsObj == null) {
						analyticsObj = clazz.newInstance();
					}
					analyticsClazz = clazz.getName();
				} catch (Throwable e2) {
					
				}				
			}
		}
		
		return analyticsObj;
	}
	/**
	 * Calls GetReportData(key) on the bridge and returns its toString, or "" when there is no
	 * bridge, no such method, a null result or an exception.
	 */
	private String GetAnalyticsValue(String key){
		Object object = GetAnalyticsObj();
		String keyValue = "";
		
		if(object != null){
			try {
				Method method = null;
				
				if(!TextUtils.isEmpty(analyticsClazz)){
					Class<?> clazz = Class.forName(analyticsClazz);
					method = clazz.getMethod("GetReportData", String.class);
				}
				
				if(method != null){						
					Object nameObject = method.invoke(object, key);
					if (nameObject != null) {
						keyValue = nameObject.toString();
					}	
				}
				
			} catch (Throwable e) {
				if (mDebug)
					Log.e(TAG, "GetAnalyticsValue, Exception: " + e);
			}
		}

		if (keyValue == null)
			keyValue = "";

		return keyValue;
	}
	
	
	public void CheckDeviceUniqueIdentifier(final Activity activity) {
		// A non-empty identifier is final for the life of the instance.
		if (deviceUniqueIdentifier != null && !deviceUniqueIdentifier.isEmpty())
			return;
		
		try {
			// Activity.getPreferences uses a file named after the activity class, so a value saved
			// from one activity class is not seen from another.
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			String uid = prefs.getString("Muf_DeviceUniqueIdentifier", "");
			if (uid != null && !uid.isEmpty()) {
				deviceUniqueIdentifier = uid;
				return;
			}
		} catch (Throwable e) {
			
		}
		
		if (mThreadCheckDeviceUniqueIdentifier == null) {
			Log.d(TAG, "CheckDeviceUniqueIdentifier...");
			
			try {
				// The result arrives later on this worker, so a caller that reads the field right
				// after this call can still see "".
				mThreadCheckDeviceUniqueIdentifier = new Thread(new Runnable() {
					public void run() {
						// Waits in steps of 100 ms until the reloadPlayIds worker has finished, so
						// the playAdId read below is the result of that lookup.
						while(!mIsPlayAdIdLoaded) {
				    		try {
								Thread.sleep(100);
							} catch (Throwable e) {}
				    	}
						
						String deviceid = Util.getDeviceId(activity);
						if (deviceid == null || deviceid.isEmpty()) {
							
							deviceid = null;
							
							// Fall back to the wlan0 MAC address.
							BufferedReader br = null;
							
							try {
								StringBuilder sb = new StringBuilder(1000);
								br = new BufferedReader( new FileReader("/sys/class/net/wlan0/address"), 1024 );
								
								char[] buff = new char[1024];
								int len = 0;
								
								while((len = br.read(buff)) != -1) {
									sb.append(String.valueOf(buff, 0, len));
								}
								
								deviceid = sb.toString();
								
								// Removes the colons, e.g. "a1:b2:c3:d4:e5:f6" becomes
								// "a1b2c3d4e5f6".
								deviceid = deviceid.replace(":", "");
							}
							catch (Throwable e) {}
							
							// Runs after both a successful read and a failed one, so the reader is
							// closed either way.
							if (br != null) {
								try {
									br.close();
								} catch (Throwable e) {}
							}
							
							if (deviceid == null || deviceid.isEmpty())
								deviceid = "00000000000000000000000000000000";
						}
						
						String md5 = Util.md5(deviceid);
						
						if (mDebug)
							Log.d(TAG, "CheckDeviceUniqueIdentifier, uniqueId: " + md5);
						
						String adid = AndroidIdUtil.getAndroidId(activity);
						if(adid == null || adid.isEmpty()){
							adid = "none";
						}
						
						if (mDebug)
							Log.d(TAG, "CheckDeviceUniqueIdentifier, androidId: " + adid);
						
						// A missing ad ID is stored in the field as "", but only the local copy
						// becomes "none".
						String gpsadid = playAdId;
						if(gpsadid == null || gpsadid.isEmpty()){
							playAdId = "";
							gpsadid = "";
						}
						
						Log.d(TAG, "CheckDeviceUniqueIdentifier, gpsadid: " + gpsadid);

						if(gpsadid == null || gpsadid.isEmpty()){
							gpsadid = "none";
						}						
						
						// With no Android ID and no ad ID, the result is the hash followed by
						// "nonenone".
						deviceUniqueIdentifier = md5 + adid + gpsadid;
						
						try {
							SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();							
							// Same key as the early return above, so later runs reuse the stored
							// value instead of computing it again.
							editor.putString("Muf_DeviceUniqueIdentifier", deviceUniqueIdentifier);						
							editor.commit();
						} catch (Throwable e) {
							
						}
					}
				});
				
				mThreadCheckDeviceUniqueIdentifier.start();
			} catch (Throwable e) {
				Log.w(TAG, "CheckDeviceUniqueIdentifier, thread Throwable: " + e.toString());
			}
		}
	}
	
	public String GetAdGroupName(){
		if (TextUtils.isEmpty(adGroupName)) {
			// An empty answer is not treated as final; the next call asks the bridge again, so a
			// value that arrives later is picked up.
			adGroupName = GetAnalyticsValue("adgroup");
		}
		if(adGroupName == null){
			adGroupName = "";
		}
		
		return adGroupName;
	}
	public String GetAndroidId(){
		if (TextUtils.isEmpty(androidId)) {
			androidId = Util.getAndroidId(mContext);
		}
		if(androidId == null){
			androidId = "";
		}
		
		return androidId;
	}
	public String GetAppName(){
		
		if (TextUtils.isEmpty(appName)) {
			try {
				ApplicationInfo ai = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).applicationInfo;
				// If the app label is a literal string rather than a resource, labelRes is 0,
				// getString throws, and appName stays "".
				int stringId = ai.labelRes;
				Resources resources = mContext.getResources();
			
				appName = resources.getString(stringId);
			} catch (Throwable e) {
				if (mDebug)
					Log.e(TAG, "GetAppName, Throwable: " + e);
			}
		}

		if (appName == null)
			appName = "";

		return appName;
	}
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public String GetAvailableDisk(){
		try{

			File path = Environment.getDataDirectory(); 
			StatFs stat = new StatFs(path.getPath());
			long availableBytes = 0;
			// The byte getters exist from API 18; older devices multiply the block size by the
			// block count.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { 
		        availableBytes = stat.getAvailableBytes(); 
		    } 
		    else {
		    	long blockSize = stat.getBlockSize();
		    	long availableBlocks = stat.getAvailableBlocks();
		    	availableBytes = availableBlocks * blockSize;
		    }

			// Rounded megabytes as text, e.g. 5368709120 bytes gives "5120". On failure the
			// previous value is returned.
			availableDisk = "" + Math.round(availableBytes * MB);
		}
		catch (Throwable e) {
			if (mDebug)
				Log.e(TAG, "GetAvailableDisk, Exception: " + e);
		}
		if(availableDisk == null){
			availableDisk = "";

		}

		return availableDisk;
	}
	public float GetAvailableMemory(){
		try {
			ActivityManager.MemoryInfo memoryInfo  = Util.GetMemoryInfo(mActivity);
			// Recomputed on every call. Math.round gives a whole number, and if the lookup fails
			// the last value, initially 0, is returned.
			availableMemory = Math.round(memoryInfo.availMem * MB);
		
		} catch (Throwable e) {
			if (mDebug)
				Log.e(TAG, "GetAvailableMemory, Exception: " + e);
		}
		
		return availableMemory;
	}
	public String GetCampaignName(){
		if (TextUtils.isEmpty(campaignName)) {
			// Like the other attribution getters, this is retried while the bridge returns "".
			campaignName = GetAnalyticsValue("campaign");
		}
		if(campaignName == null){
			campaignName = "";
		}
		
		return campaignName;
	}
	public String GetCountry(){
		if (TextUtils.isEmpty(country)) {
			try {
				country = Locale.getDefault().getCountry();
				
			} catch (Throwable e) {
				if (mDebug)
					Log.e(TAG, "GetCountry, Exception: " + e);
			}
		}
		if(country == null){
			country = "";
		}
		
		return country;
	}
	public String GetCpuType(){
		if (TextUtils.isEmpty(cpuType)) {
			String cpuAbi = null;
			String[] abiArray = Util.getSupportedAbis();

			if (abiArray != null && abiArray.length != 0) {
				// The first entry in the supported ABI list is the device's preferred one; the
				// single ABI value is used only when the list is empty.
				cpuAbi = abiArray[0];
			}
			else {
				cpuAbi = Util.getCpuAbi();
			}

			cpuType = cpuAbi;
		}
		if(cpuType == null){
			cpuType = "";
		}
		
		return cpuType;
	}
	public String GetCreativeName(){
		if (TextUtils.isEmpty(creativeName)) {
			creativeName = GetAnalyticsValue("creative");
		}
		if(creativeName == null){
			creativeName = "";
		}
		
		return creativeName;
	}
	public String GetDeviceId(){
		if (TextUtils.isEmpty(deviceId)) {
			String androidid = GetAndroidId();
			String playadid = GetGPSAdId();
			
			// Cached once non-empty even if the ad ID was still "" at that moment, e.g. Android ID
			// "abc" gives "abc" for good.
			deviceId = androidid + playadid;
		}
		if(deviceId == null){
			deviceId = "";
		}
		
		return deviceId;
	}
	public String GetDeviceName(){
		if (TextUtils.isEmpty(deviceName)) {
			try {
				deviceName = android.os.Build.MODEL;
				
			} catch (Throwable e) {
				if (mDebug)
					Log.e(TAG, "GetDeviceName, Exception: " + e);
			}
		}
		if(deviceName == null){
			deviceName = "";
			
		}
		
		return deviceName;
	}
	public String GetDeviceType(){
		if (TextUtils.isEmpty(deviceType)) {
			try {
				// Only the size bits are kept: SMALL and NORMAL map to phone, LARGE and XLARGE map
				// to tablet, and UNDEFINED falls through to the manufacturer name.
				int screenLayout = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			
				switch (screenLayout) {
				case Configuration.SCREENLAYOUT_SIZE_SMALL:
					deviceType = "phone";
					break;
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
					deviceType = "phone";
					break;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					deviceType = "tablet";
					break;
				case Configuration.SCREENLAYOUT_SIZE_XLARGE:
					deviceType = "tablet";
					break;
				default:
					deviceType = android.os.Build.MANUFACTURER;
					break;
				}
				
			} catch (Throwable e) {
				if (mDebug)
					Log.e(TAG, "GetDeviceType, Exception: " + e);
			}
		}
		if(deviceType == null){
			deviceType = "";
		}
		
		return deviceType;
	}
	public String GetDeviceUniqueIdentifier(){
		// Only logs a warning; this method does not block on any thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Log.w(TAG, "GetDeviceUniqueIdentifier, called from the main thread");
		}
		
		// Until the worker finishes on a first run, this returns "".
		CheckDeviceUniqueIdentifier(mActivity);
		
		if (deviceUniqueIdentifier == null)
			deviceUniqueIdentifier = "";
		
		return deviceUniqueIdentifier;
	}
	
	public String GetEventTime(){
		// Whole seconds since the epoch, recomputed on each call, e.g. 12345678 ms gives "12345".
		Long tsLong = System.currentTimeMillis()/1000;
		eventTime = tsLong.toString();
		
		return eventTime;
	}
	public String GetGPSAdId(){
		if (playAdId != null && !playAdId.isEmpty())
			return playAdId;
		
		try {
			// Falls back to the ID the reloadPlayIds worker saved in an earlier run, which helps
			// before the current lookup finishes.
			SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
			String gpsadid = prefs.getString("GPSAdId", "");
			if (gpsadid != null && !gpsadid.isEmpty())
				playAdId = gpsadid;
		} catch (Throwable e) {
			
		}
		
		if (playAdId == null)
			playAdId = "";

		return playAdId;
	}
	public String GetIdfa(){
		// Only replaces null; the result is whatever the field holds, which starts as "".
		if(idfa == null){
			idfa = "";
		}
		
		return idfa;
	}
	public String GetIdfv(){
		if(idfv == null){
			idfv = "";
		}
		
		return idfv;
	}
	public String GetLanguage(){
		if (TextUtils.isEmpty(language)) {
			try {
				language = Locale.getDefault().getLanguage();
				
			} catch (Throwable e) {
				if (mDebug)
					Log.e(TAG, "GetLanguage, Exception: " + e);
			}
		}
		if(language == null){
			language = "";
		}
		
		return language;
	}
	public String GetMacMD5(){
		if(TextUtils.isEmpty(macMd5)){
			try {
				String macStr = Util.getMacAddress(mContext);
				
	        	// A null MAC string makes this throw, which is caught, so macMd5 stays "" and is
	        	// tried again on the next call.
	        	macStr = macStr.replaceAll(":", "");
				macMd5 = Util.md5(macStr);
			} catch (Throwable e) {
				if (mDebug)
					Log.w(TAG, "GetMacMD5, Throwable: " + e.toString());
			}
		}
		if(macMd5 == null){
			macMd5 = "";
		}
		
		return macMd5;
	}
	public String GetNetworkName(){
		if (TextUtils.isEmpty(networkName)) {
			networkName = GetAnalyticsValue("network");
		}
		if(networkName == null){
			networkName = "";
		}
		
		return networkName;
	}
	public String GetOsName(){
		return "android";
	}
	public String GetOsType(){
		return "2";
	}
	public String GetOsVersion(){
		if (TextUtils.isEmpty(osVersion)) {
			osVersion = android.os.Build.VERSION.RELEASE;
		}
		if(osVersion == null){
			osVersion = "";
		}
		
		return osVersion;
	}
	public String GetReadWritePath(){
		if (TextUtils.isEmpty(readWritePath)) {
			try{
				// Uses the current activity rather than the application context.
				readWritePath = DeviceEnvironment.GetPersistentDataPath(mActivity);
				
			}
			catch (Throwable e) {
				if (mDebug)
					Log.e(TAG, "GetReadWritePath, Exception: " + e);
			}
		}
		if(readWritePath == null){
			readWritePath = "";
		}
		
		return readWritePath;
	}
	@SuppressWarnings({ "deprecation", "unused" })
	@SuppressLint("NewApi")
	public String GetSystemDisk(){
		try{

			File path = Environment.getDataDirectory(); 
			StatFs stat = new StatFs(path.getPath());
			long totalBytes = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { 
		        totalBytes = stat.getTotalBytes(); 
		    } 
		    else {
		    	long blockSize = stat.getBlockSize();
		    	long blockCount = stat.getBlockCount();
		    	totalBytes = blockSize * blockCount;
		    }

			// Total size of the data partition in rounded megabytes, given as text.
			systemDisk = "" + Math.round(totalBytes * MB);
		}
		catch (Throwable e) {
			if (mDebug)
				Log.e(TAG, "GetSystemDisk, Exception: " + e);
		}
		if(systemDisk == null){
			systemDisk = "";

		}

		return systemDisk;
	}
	public float GetSystemMemory(){
		try {
			ActivityManager.MemoryInfo memoryInfo  = Util.GetMemoryInfo(mActivity);
			// Uses totalMem, the device's total RAM, rather than the free amount used by
			// GetAvailableMemory.
			systemMemory = Math.round(memoryInfo.totalMem * MB);
		
		} catch (Throwable e) {
			if (mDebug)
				Log.e(TAG, "GetSystemMemory, Exception: " + e);
		}
		
		return systemMemory;
	}
	public String GetUUID(){
		String uuid = "";
		
		try {
			// A new random value on every call; it is not cached.
			uuid = UUID.randomUUID().toString();			
		} catch (Throwable e) {
			if (mDebug)
				Log.e(TAG, "GetUUID, Exception: " + e);
		}

		return uuid;
	}
	public String GetVersionCode(){
		if (TextUtils.isEmpty(versionCode)) {
			try {
				// Reads versionName, the readable version string such as "1.2.0", not the integer
				// version code.
				versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			} catch (Throwable e) {
				if (mDebug)
					Log.e(TAG, "GetVersionCode, Throwable: " + e.toString());
			}
		}
		if(versionCode == null){
			versionCode = "";
		}
		
		return versionCode;
	}
	
	void reloadPlayIds() {
		Log.d(TAG, "reloadPlayIds...");
		
		try {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Up to three rounds, each trying the Play services client and then the
					// library helper, stopping at the first non-empty ID.
					for (int i = 0; i < 3; i++) {
						try {
							GooglePlayServicesClient.GooglePlayServicesInfo gpsInfo = GooglePlayServicesClient.getGooglePlayServicesInfo(mContext);
							playAdId = gpsInfo.getGpsAdid();
							
							if (playAdId != null && !playAdId.isEmpty()) {
								playAdIdSource = "service";
								break;
							}
						} catch (Throwable e) {
							if (mDebug)
								Log.e(TAG, "reloadPlayIds, run, getGpsAdid Throwable: " + e.toString());
						}
						
						playAdId = Util.getPlayAdId(mContext);
						
						if (playAdId != null && !playAdId.isEmpty()){
							playAdIdSource = "library";
							break;
						}
					}
					
					Log.d(TAG, "reloadPlayIds, run, gpsadid: " + playAdId + ", source: " + playAdIdSource);

					if (playAdId != null && !playAdId.isEmpty())
					{
						try {
							// A null mActivity makes this throw; the throwable is caught and
							// logged, and the ID is not saved.
							SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							
							editor.putString("GPSAdId", playAdId);
							editor.commit();
						} catch (Throwable e) {
							Log.w(TAG, "reloadPlayIds, run, commit Throwable: " + e.toString());
						}
					}
					
					// Same three-round pattern for the tracking flag, stopping at the first
					// non-null Boolean.
					for (int i = 0; i < 3; i++) {
						try {
							GooglePlayServicesClient.GooglePlayServicesInfo gpsInfo = GooglePlayServicesClient.getGooglePlayServicesInfo(mContext);
							isTrackingEnabled = gpsInfo.isTrackingEnabled();
							
							if (isTrackingEnabled != null) {
								break;
							}
						} catch (Throwable e) {
							if (mDebug)
								Log.e(TAG, "reloadPlayIds, run, isTrackingEnabled Throwable: " + e.toString());
						}
						
						isTrackingEnabled = Util.isPlayTrackingEnabled(mContext);
						
						if (isTrackingEnabled != null) {
							break;
						}
					}
					
					// Set whether or not an ID was found, which releases the waiting identifier
					// worker.
					mIsPlayAdIdLoaded = true;
					
					// This is the call that starts the identifier worker after construction, using
					// whatever activity getInstance last recorded.
					CheckDeviceUniqueIdentifier(mActivity);
				}
			});
			
			thread.start();
		} catch (Throwable e) {
			if (mDebug)
				Log.e(TAG, "reloadPlayIds, Throwable: " + e.toString());
		}
	}
	
	public void setDebug(boolean debug) {
		// Only gates the logs wrapped in mDebug checks; the other log lines are always written.
		mDebug = debug;
	}
}
