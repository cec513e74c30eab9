/*
 * Requests age signals from the Play Age Signals library and reports each outcome to native code
 * as one JSON string through nativeDispatchAgeSignalsResult. check picks either a real manager
 * from AgeSignalsManagerFactory or, when fake mode is on, a FakeAgeSignalsManager primed from the
 * static fake fields. Success results go through serializeBrazil, task failures through
 * buildJsonErrorCode, and setup problems through buildJsonError, all ending in dispatch. The fake
 * fields are static volatile state written by setFakeMode and disableFakeMode and read by check
 * and buildFakeManager on each call, so setFakeMode must run before check for its values to be
 * used.
 */
package com.lanrevo.mobilehero;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

/**
 * AgeSignalsHelper — wraps Play AgeSignalsManager.
 * Result is delivered to native via nativeDispatchAgeSignalsResult(String).
 *
 * Fake-mode setters allow overriding return values without changing the real API call path:
 *   err=0      -> fake success with configured payload
 *   err!=0     -> fake failure with configured error code (e.g. -100)
 */
public final class AgeSignalsHelper {

    private static final String TAG = "AgeSignalsHelper";

    /**
     * Static-only helper; the private constructor prevents instances.
     */
    private AgeSignalsHelper() {}

    private static volatile boolean sFakeEnabled;
    private static volatile String  sFakeStatus     = "VERIFIED";
    private static volatile int     sFakeAgeLower   = 18;
    /**
     * Zero or below leaves the upper age unset in the fake result, so ageUpper serializes as null.
     */
    private static volatile int     sFakeAgeUpper   = 0;
    /**
     * Non-zero makes buildFakeManager prime an AgeSignalsException with this code instead of a
     * result.
     */
    private static volatile int     sFakeErrorCode  = 0;

    /**
     * Bound through JNI; if no native implementation is registered the call throws
     * UnsatisfiedLinkError, which dispatch catches.
     */
    private static native void nativeDispatchAgeSignalsResult(String json);

    /**
     * Requests the age signals and dispatches the JSON result to native.
     */
    public static void check() {
        // A null context means the application has not stored its instance yet or the lookup
        // threw; it is reported as errorTag CONTEXT_NULL instead of reaching the factory.
        Context ctx = getAppContext();
        if (ctx == null) {
            Log.w(TAG, "check: app context is null");
            dispatch(buildJsonError("CONTEXT_NULL"));
            return;
        }
        
        try {
            AgeSignalsManager manager;
            // The flag is read once per call, so switching modes affects only later calls, and a
            // fresh fake manager is built each time so it reflects the current fake values.
            if (sFakeEnabled) {
                manager = buildFakeManager();
            } else {
                manager = AgeSignalsManagerFactory.create(ctx);
            }

            // On this path check returns before anything is dispatched; the JSON is sent later by
            // one of the Task listeners.
            Task<AgeSignalsResult> task =
                    manager.checkAgeSignals(AgeSignalsRequest.builder().build());

            task.addOnSuccessListener(new OnSuccessListener<AgeSignalsResult>() {
                @Override
                public void onSuccess(AgeSignalsResult result) {
                    String json = serializeBrazil(result);
                    Log.i(TAG, "check: success " + json);
                    dispatch(json);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Library exceptions keep their own code, and any other exception becomes
                    // -100, named INTERNAL_ERROR. Example: code -3 yields
                    // {"status":null,"errorCode":-3,"errorName":"NETWORK_ERROR"}.
                    int code = (e instanceof AgeSignalsException)
                            ? ((AgeSignalsException) e).getErrorCode() : -100;
                    Log.w(TAG, "check: failed code=" + code + " msg=" + e.getMessage());
                    dispatch(buildJsonErrorCode(code));
                }
            });
            
        } catch (Throwable t) {
            // Errors thrown while creating the manager or registering listeners are reported as
            // SDK_UNAVAILABLE rather than propagating to the caller.
            Log.e(TAG, "check: unexpected throwable", t);
            dispatch(buildJsonError("SDK_UNAVAILABLE"));
        }
    }

    // ================= fake mode (non-intrusive) =================
    // While fake mode is enabled, check() uses a FakeAgeSignalsManager instead of the real one.

    /**
     * status: VERIFIED | SUPERVISED | SUPERVISED_APPROVAL_PENDING | SUPERVISED_APPROVAL_DENIED | UNKNOWN | DECLARED | null
     * ageLower/ageUpper: <=0 means "not present" (produces null in JSON)
     * errorCode: 0 -> success; non-0 -> failure
     */
    public static void setFakeMode(String status, int ageLower, int ageUpper, int errorCode) {
        // This is the only place fake mode is turned on; a null or empty status is stored as null,
        // which leaves the fake result without a user status.
        sFakeEnabled   = true;
        sFakeStatus    = (status == null || status.isEmpty()) ? null : status;
        sFakeAgeLower  = ageLower;
        sFakeAgeUpper  = ageUpper;
        sFakeErrorCode = errorCode;
        Log.w(TAG, "setFakeMode: enabled status=" + sFakeStatus
                + " ageLower=" + ageLower + " ageUpper=" + ageUpper
                + " errorCode=" + errorCode);
    }

    public static void disableFakeMode() {
        // Only the flag is cleared; the stored fake values stay until the next setFakeMode
        // overwrites them.
        sFakeEnabled = false;
        Log.w(TAG, "disableFakeMode: back to real AgeSignalsManager");
    }

    private static AgeSignalsManager buildFakeManager() {
        FakeAgeSignalsManager fakeManager = new FakeAgeSignalsManager();
        // An error code takes precedence: status and ages are ignored and check's failure listener
        // receives the exception.
        if (sFakeErrorCode != 0) {
            fakeManager.setNextAgeSignalsException(
                    new AgeSignalsException(sFakeErrorCode));
            Log.w(TAG, "buildFakeManager: next exception errorCode=" + sFakeErrorCode);
            return fakeManager;
        }
        // Example: setFakeMode("SUPERVISED", 13, 0, 0) gives status code 1, ageLower 13 and no
        // ageUpper, serialized as
        // {"status":"SUPERVISED","statusCode":1,"ageLower":13,"ageUpper":null}.
        AgeSignalsResult.Builder b = AgeSignalsResult.builder();
        // An unrecognised name also yields null, so the user status stays unset.
        Integer statusCode = parseStatus(sFakeStatus);
        if (statusCode != null) b.setUserStatus(statusCode);
        if (sFakeAgeLower > 0) b.setAgeLower(sFakeAgeLower);
        if (sFakeAgeUpper > 0) b.setAgeUpper(sFakeAgeUpper);
        AgeSignalsResult result = b.build();
        fakeManager.setNextAgeSignalsResult(result);
        Log.w(TAG, "buildFakeManager: next result status=" + sFakeStatus
                + " ageLower=" + sFakeAgeLower + " ageUpper=" + sFakeAgeUpper);
        return fakeManager;
    }

    /**
     * Inverse of statusName for codes 0 to 5; names must match exactly, including case.
     */
    private static Integer parseStatus(String s) {
        if (s == null) return null;
        if ("VERIFIED".equals(s))                             return 0;
        if ("SUPERVISED".equals(s))                           return 1;
        if ("SUPERVISED_APPROVAL_PENDING".equals(s))          return 2;
        if ("SUPERVISED_APPROVAL_DENIED".equals(s))           return 3;
        if ("UNKNOWN".equals(s))                              return 4;
        if ("DECLARED".equals(s))                             return 5;
        return null;
    }
    private static String buildJsonError(String tag) {
        // The tag is inserted without escaping, so it must not contain quotes or backslashes; only
        // fixed literals are passed here.
        return "{\"status\":null,\"errorTag\":\"" + tag + "\"}";
    }

    private static String buildJsonErrorCode(int errorCode) {
        return "{\"status\":null,\"errorCode\":" + errorCode
                + ",\"errorName\":\"" + errorName(errorCode) + "\"}";
    }

    private static String errorName(int code) {
        switch (code) {
            case  0:   return "NO_ERROR";
            case -1:   return "API_NOT_AVAILABLE";
            case -2:   return "PLAY_STORE_NOT_FOUND";
            case -3:   return "NETWORK_ERROR";
            case -4:   return "PLAY_SERVICES_NOT_FOUND";
            case -5:   return "CANNOT_BIND_TO_SERVICE";
            case -6:   return "PLAY_STORE_VERSION_OUTDATED";
            case -7:   return "PLAY_SERVICES_VERSION_OUTDATED";
            case -8:   return "CLIENT_TRANSIENT_ERROR";
            case -9:   return "APP_NOT_OWNED";
            case -10:  return "SDK_VERSION_OUTDATED";
            case -100: return "INTERNAL_ERROR";
            // Unlisted codes still get a name, for example -42 gives UNKNOWN_ERROR_-42.
            default:   return "UNKNOWN_ERROR_" + code;
        }
    }

    private static Context getAppContext() {
        // Any failure here, including GameApplication not yet having run onCreate, yields null so
        // check can report CONTEXT_NULL.
        try {
            GameApplication app = GameApplication.getInstance();
            return (app != null) ? app.getApplicationContext() : null;
        } catch (Throwable t) { return null; }
    }

    /** Serialize AgeSignalsResult into JSON with status, statusCode, ageLower and ageUpper. */
    private static String serializeBrazil(AgeSignalsResult r) {
        Integer status = r.userStatus();
        Integer aLo    = r.ageLower();
        Integer aUp    = r.ageUpper();
        StringBuilder sb = new StringBuilder(128);
        sb.append('{');
        // statusCode is written only when a status exists, while ageLower and ageUpper are always
        // written, as null when unset.
        if (status == null) sb.append("\"status\":null");
        else {
            sb.append("\"status\":\"").append(statusName(status)).append('"');
            sb.append(",\"statusCode\":").append(status);
        }
        sb.append(",\"ageLower\":")
          .append(aLo == null ? "null" : aLo.toString());
        sb.append(",\"ageUpper\":")
          .append(aUp == null ? "null" : aUp.toString());
        sb.append('}');
        return sb.toString();
    }

    private static void dispatch(String json) {
        // All errors are swallowed and only logged, so a failed native call never propagates into
        // check or the Task listeners, and that result is lost.
        try {
            nativeDispatchAgeSignalsResult(json);
        } catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, "dispatch: native method missing (need recompile .so)", ule);
        } catch (Throwable t) {
            Log.e(TAG, "dispatch: unexpected throwable", t);
        }
    }

    private static String statusName(int s) {
        switch (s) {
            case 0:                                                              return "VERIFIED";
            case 1:                                                              return "SUPERVISED";
            case 2:                                                              return "SUPERVISED_APPROVAL_PENDING";
            case 3:                                                              return "SUPERVISED_APPROVAL_DENIED";
            case 4:                                                              return "UNKNOWN";
            case 5:                                                              return "DECLARED";
        }
        // Codes outside 0 to 5 still serialize, for example 7 gives UNKNOWN_CODE_7.
        return "UNKNOWN_CODE_" + s;
    }
}
