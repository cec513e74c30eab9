/*
 * Bridges the plugin analytics interface to three external SDK singletons: one manager handles app
 * start-up, pause state and user details, a data report manager receives report and mission
 * events, and an analytics manager receives tracked events. Start-up runs once, guarded by a flag
 * shared by both startSession overloads, and needs the constructor's context to be an Activity.
 * logEvent picks one of three destinations from marker keys in its parameter map. Every SDK call
 * sits in a try block that swallows any Throwable, so failures are silent. Most other interface
 * methods are empty or return null.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.weltara.sdk.analytics.AnalyticsManager;
import com.weltara.sdk.datareport.DataReportManager;
import com.weltara.sdk.mufsdk.MufSDKManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class AnalyticsMuf implements InterfaceAnalytics {
    // ===========================================================
    // Fields
    // ===========================================================

    Context mContext;
    boolean mDebugMode = false;
    AnalyticsMuf mAdapter = null;
    /**
     * Set before any SDK work, so an initialisation that throws (for example with a non-Activity
     * context) is not retried by later calls.
     */
    private boolean mIsInited = false;
    private HashMap<String,String> mDictinaryData = new HashMap();

    // ===========================================================
    // Constructors
    // ===========================================================

    public AnalyticsMuf(Context context) {
        mContext = context;
        mAdapter = this;

    }

    @Override
    public void startSession(String appKey) {
        try{
            // Shares the flag with the two-argument overload, so calling this one first makes that
            // one return without initialising the SDK.
            if( true == mIsInited ){
                return;
            }
            mIsInited = true;
        }catch (Throwable e){
        }
    }

	public void startSession(String appKey, Hashtable<String, String> initCfg){
        try{
            if( true == mIsInited ){
                return;
            }
            mIsInited = true;
            // Copies only five keys, and a key missing from initCfg is stored with a null value
            // rather than omitted. A null initCfg throws after the flag is already set, and the
            // exception is swallowed.
            HashMap<String, String> cfg = new HashMap<String, String>();
            cfg.put("appID", initCfg.get("appID"));
            cfg.put("appSecret", initCfg.get("appSecret"));
            cfg.put("enviroment", initCfg.get("enviroment"));
            cfg.put("channel", initCfg.get("channel"));
            cfg.put("clientVersion", initCfg.get("clientVersion"));

            // The cast requires the context given to the constructor to be an Activity.
            MufSDKManager.getInstance().initApp((Activity) mContext, cfg);

        }catch(Throwable e){

        }
    }

    @Override
    public void stopSession() {

    }

    @Override
    public void setSessionContinueMillis(int millis) {

    }

    @Override
    public void setCaptureUncaughtException(boolean enabled){

    }

    @Override
    public void setDebugMode(boolean debug) {
        mDebugMode = debug;
    }


    @Override
    public String getSDKVersion() {
        return null;
    }

    @Override
    public String getPluginVersion() {
        return null;
    }

    @Override
    public void logEvent(String eventId) {

    }

    @Override
    public void logEvent(String eventId, Hashtable<String, String> paramMap) {

        // A null paramMap throws on the first lookup, so nothing is sent.
        try{
            // "common" marks a data report event, "sdk" an analytics event; anything else is mission data
            if ( null != paramMap.get("common") ) {
                HashMap<String, String> cfg = new HashMap();
                // The marker key itself is dropped. If both markers are present, this branch wins
                // and "sdk" is forwarded as ordinary data.
                for (String key : paramMap.keySet()) {
                    if ( !key.equals("common") )
                        cfg.put(key, paramMap.get(key));
                }
                DataReportManager.getInstance().send( eventId, cfg );
            } else if ( null != paramMap.get("sdk") ) {
                HashMap<String, String> cfg = new HashMap();
                for(String key : paramMap.keySet()){
                    if ( !key.equals("sdk") )
                        cfg.put(key, paramMap.get(key));
                }
                // For example, {"sdk":"1"} leaves cfg empty and calls trackEvent(eventId), while
                // {"sdk":"1","level":"3"} sends the JSON text {"level":"3"}.
                if ( cfg.isEmpty() )
                    AnalyticsManager.getInstance().trackEvent( eventId );
                else
                    AnalyticsManager.getInstance().trackEvent( eventId, new JSONObject( cfg ).toString() );
            } else {
                HashMap<String, String> cfg = new HashMap();
                // Mission id and state are always put in the map, as null values when absent.
                // Channel is added only if present, and all other keys are ignored.
                cfg.put("mission_id", paramMap.get("mission_id"));
                cfg.put("mission_state", paramMap.get("mission_state"));
                if ( null != paramMap.get("channel") ) {
                    cfg.put("channel", paramMap.get("channel"));
                }
                DataReportManager.getInstance().sendSDK( "mission_data", cfg );
            }
        }catch (Throwable e){

        }
    }
    @Override
    public void logTimedEventBegin(String eventId){

    }

    public void onStart(){

    }

    /**
     * Pause and resume map to the same SDK call, with true and false.
     */
    public void onPause(){
        MufSDKManager.getInstance().onApplicationPause(true);
    }

    public void onResume(){
        MufSDKManager.getInstance().onApplicationPause(false);

    }

    @Override
    public void logTimedEventEnd(String eventId) {

    }

    @Override
    public void logError(String errorId, String message) {

    }

    public void onStop(){

    }

    public void onNewIntent(Intent outerIntent){

    }

    public void trackRevenue(JSONObject info){


    }

    public void setUserInfomation(JSONObject user) {
        try{
            HashMap<String, String> cfg = new HashMap();
            // Each JSON value is read as a string. If any read throws, the SDK call is skipped, so
            // a partly filled map is never sent.
            Iterator<String> datas = user.keys();
            while(datas.hasNext()) {
                String key = datas.next();
                cfg.put(key, user.getString(key));
            }
            MufSDKManager.getInstance().setUserInfomation( cfg );
        }catch(Throwable e){

        }
    }

}
