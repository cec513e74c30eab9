/*
 * Tests the AnalyticsGPM plugin and the CrashService crash reporting it starts. Each test creates
 * the plugin through PluginWrapper and calls initGPM with PARAMS, but only the first init in the
 * process takes effect, and later calls leave the same config. Reports are JSON files in the
 * report directory, and lastReport reads the one whose name sorts last. The tests check that
 * uncaught Java crashes and ANRs carry the Lua stack and user data, the rules for user
 * information, scene tags and user data, the init rules, and detailed reports handled on the crash
 * handler's looper.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bytedance.crash.CrashType;
import com.bytedance.crash.Npth;
import com.bytedance.crash.runtime.n_2;
import com.bytedance.crash.upload.f_2;
import com.bytedance.ttgame.module.crash.CrashInitConfig;
import com.bytedance.ttgame.module.crash.CrashService;
import com.lanrevo.mobilehero.Host;
import com.lanrevo.mobilehero.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** The first initGPM starts crash reporting for the process (and its ANR receiver): name order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnalyticsGPMTest {
    /**
     * b_ expects this configuration to give aid "2292", the MainActivity name and isAmerica()
     * true.
     */
    private static final String PARAMS = "{\"aid\":\"2292\",\"channel\":\"gp\",\"serverRegion\":20}";
    private Activity activity;
    private AnalyticsGPM gpm;

    @Before
    public void start() throws Exception {
        activity = Host.launch().get();
        gpm = (AnalyticsGPM) PluginWrapper.initPlugin(AnalyticsGPM.class.getName());
        gpm.initGPM(new JSONObject(PARAMS));
    }

    /**
     * Sorts the report file names and parses the last file as UTF-8 JSON, so the tests assume the
     * newest report sorts last; an empty directory makes the index -1 and throws.
     */
    private static JSONObject lastReport() throws Exception {
        File[] files = f_2.getReportDir().listFiles();
        Arrays.sort(files);
        return new JSONObject(new String(Files.readAllBytes(files[files.length - 1].toPath()), "UTF-8"));
    }

    @Test
    public void a_crashReportsCarryTheLuaStackAndUserData() throws Exception {
        // The shadow supplies this text as the Lua stack that reports attach.
        ShadowAnalyticsGPM.luaStack = "stack traceback:\n\tmain.lua:12: in function 'update'";
        // Param1 names the custom key and Param2 gives its value, so the report carries level=12;
        // scene tag 7 appears as the string "7".
        gpm.setUserData(new JSONObject("{\"Param1\":\"level\",\"Param2\":\"12\"}"));
        gpm.setUserSceneTag(7);
        // The exception escapes a separate thread and reaches the uncaught-exception handling set
        // up by the first init; once join returns, the report is expected on disk.
        Thread crasher = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crasher.start();
        crasher.join();
        JSONObject report = lastReport();
        assertEquals("JAVA", report.getString("crash_type"));
        assertTrue(report.getString("data").contains("IllegalStateException: boom"));
        assertEquals("12", report.getJSONObject("custom").getString("level"));
        assertEquals("7", report.getJSONObject("custom").getString("scene"));
        // In a Java crash report the Lua stack sits in script_stack with the fixed name "lua
        // stack" and reason "unknown", not in custom.
        assertEquals(ShadowAnalyticsGPM.luaStack, report.getJSONObject("script_stack").getString("crash_data"));
        assertEquals("lua stack", report.getJSONObject("script_stack").getString("crash_name"));
        assertEquals("unknown", report.getJSONObject("script_stack").getString("crash_reason"));
        assertFalse(report.getJSONObject("custom").has("lua_stack"));

        // The ANR broadcast reaches the receiver registered at init. After idling, the ANR report
        // carries the Lua stack under custom.lua_stack instead.
        activity.sendBroadcast(new Intent("android.intent.action.ANR"));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject anr = lastReport();
        assertEquals("ANR", anr.getString("crash_type"));
        assertEquals(ShadowAnalyticsGPM.luaStack, anr.getJSONObject("custom").getString("lua_stack"));
    }

    @Test
    public void userInformationSceneTagAndUserDataRules() throws Exception {
        // The second call, which holds only deviceID d2, must not replace the first, so the header
        // keeps u1 and d1. User data with Param1 but no Param2 adds no "guild" key.
        gpm.setUserInformation(new JSONObject("{\"userID\":\"u1\",\"deviceID\":\"d1\"}"));
        gpm.setUserInformation(new JSONObject("{\"deviceID\":\"d2\"}"));
        gpm.setUserData(new JSONObject("{\"Param1\":\"guild\"}"));
        gpm.setUserSceneTag(3);
        // The three-argument reportCrash must have written its report by the time it returns,
        // since no looper is idled before reading.
        CrashService.getInstance().reportCrash("boom", "", "");
        JSONObject report = lastReport();
        assertEquals("u1", report.getJSONObject("header").getString("user_id"));
        assertEquals("d1", report.getJSONObject("header").getString("device_id"));
        assertEquals("3", report.getJSONObject("custom").getString("scene"));
        assertFalse(report.getJSONObject("custom").has("guild"));
    }

    @Test
    public void b_initOnceFromTheParamsAndParamsWithoutAidStartNothing() throws Exception {
        CrashInitConfig config = CrashService.getInstance().getConfig();
        assertEquals("2292", config.getAid());
        assertEquals(MainActivity.class.getName(), config.getGameActivityName());
        assertTrue(CrashService.getInstance().isAmerica());
        // The number of ANR attach callbacks is noted so a refused init can be shown to register
        // nothing new.
        int listeners = Npth.getAttachUserData(CrashType.ANR).size();
        ShadowLog.clear();
        // Parameters without aid only log "Must set aid!" under the AnalyticsGPM tag.
        gpm.initGPM(new JSONObject("{\"channel\":\"gp\",\"serverRegion\":20}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("AnalyticsGPM").stream().anyMatch(l -> l.msg.contains("Must set aid!")));
        assertEquals(listeners, Npth.getAttachUserData(CrashType.ANR).size());
        // A later init with a different aid still leaves the very same config object.
        gpm.initGPM(new JSONObject("{\"aid\":\"1\",\"channel\":\"c\",\"serverRegion\":0}"));
        assertSame(config, CrashService.getInstance().getConfig());
        assertThrows(IllegalArgumentException.class, () -> CrashService.getInstance().init(activity, null));
        CrashService.getInstance().setParams(Collections.<String, Object>singletonMap("s", "1"));
        assertEquals("1", CrashService.getInstance().getParams().get("s"));
    }

    @Test
    public void detailedReportsRunOnTheCrashHandlerWithFiltersAndCustoms() throws Exception {
        // The call with empty strings and null maps must write nothing, while the detailed call
        // writes one report; both are queued, and idling the looper behind n_2.getDefaultHandler()
        // runs them before the count.
        int before = f_2.getReportDir().list().length;
        CrashService.getInstance().reportCrash("", "", "", null, null);
        CrashService.getInstance().reportCrash("script", "bad", "stack",
                Collections.singletonMap("zone", "eu"), Collections.singletonMap("hp", "0"));
        shadowOf(n_2.getDefaultHandler().getLooper()).idle();
        assertEquals(before + 1, f_2.getReportDir().list().length);
        JSONObject report = lastReport();
        // The first map lands under "filters", the second under "custom", and the header keeps the
        // aid from the first init.
        assertEquals("eu", report.getJSONObject("filters").getString("zone"));
        assertEquals("0", report.getJSONObject("custom").getString("hp"));
        assertEquals("2292", report.getJSONObject("header").getString("aid"));
    }
}
