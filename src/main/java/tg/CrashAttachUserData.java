/*
 * Supplies the same user-data map for every crash type, starting with the SDK version.
 */
package tg;

import com.bytedance.crash.AttachUserData;
import com.bytedance.crash.CrashType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CrashService's custom params: the user data every crash report carries, filled before and after
 * init.
 */
public class CrashAttachUserData implements AttachUserData {
    /**
     * A public concurrent map, so other code can add entries from any thread. getUserData returns
     * this live map, so later additions show up in later reports.
     */
    public final Map<String, String> userData = new ConcurrentHashMap<>();

    public CrashAttachUserData(String sdkVersion) {
        userData.put("gsdk_crash_version", sdkVersion);
    }

    @Override
    public Map<? extends String, ? extends String> getUserData(CrashType crashType) {
        return userData;
    }
}
