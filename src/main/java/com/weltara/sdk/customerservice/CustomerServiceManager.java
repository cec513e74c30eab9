/*
 * Registers customer-service SDKs by loading their classes through reflection and keeps them in a
 * map keyed by the lowercase type name. Parameters come from a caller's JSON string, from the
 * "CustomerService_Config" section of the bundled app_config.json asset, or from a native init
 * call. setActivity must be called before any init, because the Activity is passed to each SDK and
 * is used to open the asset. The show overloads forward to an SDK only after it has been
 * registered.
 */
package com.weltara.sdk.customerservice;

import android.app.Activity;
import android.util.Log;

import com.weltara.sdk.customerservice.base.CustomerServiceBase;
import com.weltara.sdk.tools.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CustomerServiceManager {

    final private String TAG = "CustomerServiceManager";

    static private CustomerServiceManager mInstance = null;

    /**
     * Debug flag, passed to every SDK at init; it also enables this class's logging.
     */
    private boolean mDebug = false;
    private Activity mActivity = null;
    /**
     * Registered SDK instances keyed by CustomerServiceType.getName(), for example "elva".
     */
    private Map<String, CustomerServiceBase> mSDKs = null;
    /**
     * Set once a scan of the local config has completed without stopping early at a requested
     * type; later scans then just report whether anything is registered.
     */
    private boolean mIsLocalAllInited = false;

    private CustomerServiceManager() {

        if (mSDKs == null){
            mSDKs = new HashMap<String, CustomerServiceBase>();
        }
    }

    /**
     * Lazy singleton without locking; the first call is expected to come from one thread.
     */
    static public CustomerServiceManager getInstance() {

        if (mInstance == null) {
            mInstance = new CustomerServiceManager();
        }
        return mInstance;
    }

    /**
     * Reads the config asset and initializes each entry's "Android" object, stopping early once
     * the entry for sdkType has been initialized. An empty sdkType never matches, so every entry
     * is tried. The result is then true if at least one SDK ended up registered.
     */
    private boolean initWithLocalConfig(String sdkType){

        sdkType = sdkType == null ? "" : sdkType.toLowerCase();

        if ( !sdkType.isEmpty() && mSDKs.containsKey(sdkType) ){
            return true;
        }

        // A completed earlier scan is not repeated; a scan that threw before finishing leaves this
        // flag unset, so a later call reads the file again.
        if ( mIsLocalAllInited ) {
            return !mSDKs.isEmpty();
        }

        InputStream in = null;
        ByteArrayOutputStream bs = null;
        boolean found = false;

        try {

            in = mActivity.getResources().getAssets().open("app_config.json");
            bs= new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int num;
            while( (num = in.read(b)) != -1 ) {
                bs.write(b,0,num);
            }

            bs.flush();
            // The config is UTF-8 text, so non-ASCII values reach init as they are written.
            String fileContent = new String(bs.toByteArray(), "UTF-8");

            JSONObject configJson = new JSONObject(fileContent);
            configJson = configJson.getJSONObject("CustomerService_Config");
            if ( null == configJson ){
                return false;
            }

            Iterator<String> keysIter=configJson.keys();
            while(keysIter.hasNext()){

                try {
                    String key = keysIter.next().toString();
                    if ( null == key || key.isEmpty() ){
                        continue;
                    }

                    JSONObject valueJson = configJson.getJSONObject(key);
                    valueJson = valueJson.getJSONObject("Android");

                    final String keyType = key.toLowerCase();
                    if (null != valueJson) {
                        // Config keys are lowercased and must match an enum constant; an unknown
                        // key throws, is logged, and the loop moves on to the next key.
                        init(Enum.valueOf(CustomerServiceType.class, keyType), JsonUtil.jsonToHashMap(valueJson));
                    }

                    if (keyType.contentEquals(sdkType)) {
                        found = true;
                        break;
                    }
                } catch (Throwable e) {
                    if ( mDebug ){
                        Log.w(TAG, "initWithLocalConfig, init, Throwable: " + e.toString());
                    }
                }
            }

            // Reaching the end of the keys without a match means every entry has been attempted.
            if (!found){
                mIsLocalAllInited = true;
            }

        }catch ( Throwable e){
            if ( mDebug ){
                Log.w(TAG, "initWithLocalConfig, Throwable: " + e.toString());
            }
        }

        if (bs != null)
        {
            try {
                bs.close();
            }
            catch (Throwable e){}
        }
        if (in != null)
        {
            try {
                in.close();
            }
            catch (Throwable e){}
        }

        // A matching key only counts as success if its init actually registered the SDK.
        if (found) {
            return mSDKs.containsKey(sdkType);
        }
        else if (mIsLocalAllInited){
            return !mSDKs.isEmpty();
        }

        return false;
    }

    /**
     * The class name is built as com.weltara.sdk.customerservice.<name>.<clazz>; for example, elva
     * gives com.weltara.sdk.customerservice.elva.Elva. A type already registered returns true without
     * re-init. A type is registered only after its init returns without throwing. mActivity should
     * be set first.
     */
    public boolean init(CustomerServiceType sdkType, HashMap<String, Object> parameters ){

        if (parameters == null){
            if (mDebug) {
                Log.e(TAG, "init, parameters is null");
            }
            return false;
        }

        boolean result = false;
        String type = sdkType.getName();

        if ( mSDKs.containsKey(type) ){
            return true;
        }

        String sdk = sdkType.getClazzName();

        try {

            Class clazz = Class.forName("com.weltara.sdk.customerservice." + type + "." + sdk);
            Object obj = null;

            Method methodGetInstance = clazz.getDeclaredMethod("getInstance");
            if (methodGetInstance != null) {
                obj = methodGetInstance.invoke(clazz);
            }

            if (obj == null) {
                obj = clazz.newInstance();
            }

            Method setDebug = clazz.getMethod("setDebug", boolean.class);
            if (setDebug != null) {
                setDebug.invoke(obj, mDebug);
            }

            Method methodInit = clazz.getDeclaredMethod("init", Activity.class, HashMap.class);
            if (methodInit != null) {
                methodInit.invoke(obj, mActivity, parameters);
                mSDKs.put(type, (CustomerServiceBase)obj);
                result = true;
            }

        } catch (Throwable e){
            if (mDebug) {
                Log.w(TAG, "init, can not init: " + type + ", from " + sdk + ", Throwable: " + e.toString());
            }
        }

        return result;
    }

    /**
     * An empty type makes the call scan all local entries. An empty JSON string makes it take that
     * type's parameters from the local config. Otherwise the JSON string is parsed into the
     * parameters, and an unknown type or invalid JSON gives false.
     */
    public boolean init(String sdkType, String parametersJson) {

        boolean loadLocalConfig = false;

        if ( null == sdkType || sdkType.isEmpty() ){

            sdkType = "";
            loadLocalConfig = true;
            if (mDebug) {
                Log.d(TAG, "init, sdk type is null or empty, try to init with local config");
            }
        }
        else if ( null == parametersJson || parametersJson.isEmpty() ){

            sdkType = sdkType.toLowerCase();
            loadLocalConfig = true;
            if (mDebug) {
                Log.d(TAG, "init, parameters is null or empty, try to init with local config");
            }
        }

        if (!loadLocalConfig){

            try {
                return init(Enum.valueOf(CustomerServiceType.class, sdkType.toLowerCase()), JsonUtil.jsonToHashMap(new JSONObject(parametersJson)));
            }catch (Throwable e){
                if (mDebug) {
                    Log.w(TAG, "init, Throwable: " + e.toString());
                }
            }

            return false;
        }

        return initWithLocalConfig(sdkType);
    }

    /**
     * Without both arguments this falls back to initializing every local config entry. Otherwise
     * it loads the native library and reports success when nativeInit returns 0; note lib is
     * passed as nativeInit's first argument.
     */
    public boolean initWith(String params, String lib){

        if(params == null || params.isEmpty() || lib == null || lib.isEmpty()) {
            return initWithLocalConfig("");
        }
        boolean result = false;
        try {

            System.loadLibrary("MufCustomerService");
            result = nativeInit(lib, params) == 0;

        }catch (Throwable e){
            if (mDebug) {
                Log.e(TAG, "initWith, Throwable: " + e.toString());
            }
        }
        return result;
    }

    /**
     * The type name is lowercased before the lookup, so "Elva" and "elva" both match.
     */
    public boolean isAvailable(String sdkType) {

        return sdkType != null && !sdkType.isEmpty() && mSDKs.containsKey(sdkType.toLowerCase());
    }

    public boolean isAvailable(CustomerServiceType sdkType) {

        return isAvailable(sdkType.getName());
    }

    public void setActivity(Activity activity) {

        mActivity = activity;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    private native static int nativeInit(String sdkType, String parametersJson);

    /**
     * An unregistered type shows nothing. An exception from the SDK's own show is logged in debug
     * mode and does not propagate.
     */
    public boolean show(Activity activity, CustomerServiceType sdkType, HashMap<String,Object> parameters){

        try {

            final CustomerServiceBase tmp = mSDKs.get(sdkType.getName());
            if ( null != tmp ){
                tmp.show(activity, parameters);
            }

        }catch (Throwable e){

            if (mDebug) {
                Log.w(TAG, "show, Throwable: " + e.toString());
            }
        }

        return false;
    }

    public boolean show(Activity activity, String sdkType, String parametersJson) {

        try {
            // A null type, null or malformed JSON, or an unknown name throws here and ends in
            // false before any SDK is called.
            return show(activity, Enum.valueOf(CustomerServiceType.class, sdkType.toLowerCase()), JsonUtil.jsonToHashMap(new JSONObject(parametersJson)));
        }catch (Throwable e){
            if (mDebug) {
                Log.w(TAG, "show, Throwable: " + e.toString());
            }
        }

        return false;
    }

    /**
     * Uses the Activity given to setActivity, which may be null if it was never called.
     */
    public boolean show(CustomerServiceType sdkType, HashMap<String,Object> parameters){

        return show(mActivity, sdkType, parameters);
    }

    public boolean show(String sdkType, String parametersJson) {

        return show(mActivity, sdkType, parametersJson);
    }
}
