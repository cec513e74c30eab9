package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.bytedance.crash.CrashType;
import com.bytedance.crash.entity.b_2;
import com.bytedance.crash.runtime.assembly.d_2;
import com.bytedance.crash.runtime.n_2;
import com.bytedance.crash.upload.f_2;
import com.bytedance.ttgame.module.crash.CrashInitConfig;
import com.bytedance.ttgame.module.crash.CrashService;
import com.lanrevo.mobilehero.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsGPMTest {
    private static final CrashInitConfig CONFIG = new CrashInitConfig.Builder().aid("2292").channel("gp")
            .gameActivityName("com.lanrevo.mobilehero.MainActivity").serverRegion(20)
            .params(Collections.<String, Object>singletonMap("k", "config")).build();
    private Activity activity;
    private AnalyticsGPM gpm;

    @Before
    public void start() throws Exception {
        activity = Host.launch().get();
        CrashService.getInstance().init(activity, CONFIG);
        gpm = (AnalyticsGPM) PluginWrapper.initPlugin(AnalyticsGPM.class.getName());
        gpm.initGPM(new JSONObject());
    }

    private static JSONObject lastReport() throws Exception {
        File[] files = f_2.getReportDir().listFiles();
        Arrays.sort(files);
        return new JSONObject(new String(Files.readAllBytes(files[files.length - 1].toPath()), "UTF-8"));
    }

    @Test
    public void crashReportsCarryTheLuaStackAndUserData() throws Exception {
        ShadowAnalyticsGPM.luaStack = "stack traceback:\n\tmain.lua:12: in function 'update'";
        gpm.setUserData(new JSONObject("{\"Param1\":\"level\",\"Param2\":\"12\"}"));
        CrashService.getInstance().reportCrash("boom", "nil value", "trace");
        JSONObject report = lastReport();
        assertEquals("GAME", report.getString("crash_type"));
        assertEquals("trace", report.getString("data"));
        assertEquals("12", report.getJSONObject("custom").getString("level"));
        assertEquals(ShadowAnalyticsGPM.luaStack, report.getJSONObject("script_stack").getString("crash_data"));
        assertEquals("lua stack", report.getJSONObject("script_stack").getString("crash_name"));
        assertEquals("unknown", report.getJSONObject("script_stack").getString("crash_reason"));
        assertFalse(report.getJSONObject("custom").has("lua_stack"));

        JSONObject anr = d_2.getInstance().assemblyCrash(CrashType.ANR, b_2.wrapGame(activity, "anr", "", "")).getJson();
        assertEquals(ShadowAnalyticsGPM.luaStack, anr.getJSONObject("custom").getString("lua_stack"));
    }

    @Test
    public void userInformationSceneTagAndUserDataRules() throws Exception {
        gpm.setUserInformation(new JSONObject("{\"userID\":\"u1\",\"deviceID\":\"d1\"}"));
        gpm.setUserInformation(new JSONObject("{\"deviceID\":\"d2\"}"));
        gpm.setUserData(new JSONObject("{\"Param1\":\"guild\"}"));
        gpm.setUserSceneTag(3);
        CrashService.getInstance().reportCrash("boom", "", "");
        JSONObject report = lastReport();
        assertEquals("u1", report.getJSONObject("header").getString("user_id"));
        assertEquals("d1", report.getJSONObject("header").getString("device_id"));
        assertEquals("3", report.getJSONObject("custom").getString("scene"));
        assertFalse(report.getJSONObject("custom").has("guild"));
    }

    @Test
    public void initOnceWithAConfigAndParamsMergeConfigLast() {
        assertThrows(IllegalArgumentException.class, () -> CrashService.getInstance().init(activity, null));
        CrashInitConfig other = new CrashInitConfig.Builder().aid("1").channel("c").gameActivityName("A")
                .serverRegion(0).build();
        CrashService.getInstance().init(activity, other);
        assertSame(CONFIG, CrashService.getInstance().getConfig());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("k", "service");
        params.put("s", "1");
        CrashService.getInstance().setParams(params);
        assertEquals("config", CrashService.getInstance().getParams().get("k"));
        assertEquals("1", CrashService.getInstance().getParams().get("s"));
    }

    @Test
    public void detailedReportsRunOnTheCrashHandlerWithFiltersAndCustoms() throws Exception {
        int before = f_2.getReportDir().list().length;
        CrashService.getInstance().reportCrash("", "", "", null, null);
        CrashService.getInstance().reportCrash("script", "bad", "stack",
                Collections.singletonMap("zone", "eu"), Collections.singletonMap("hp", "0"));
        shadowOf(n_2.getDefaultHandler().getLooper()).idle();
        assertEquals(before + 1, f_2.getReportDir().list().length);
        JSONObject report = lastReport();
        assertEquals("eu", report.getJSONObject("filters").getString("zone"));
        assertEquals("0", report.getJSONObject("custom").getString("hp"));
        assertEquals("2292", report.getJSONObject("header").getString("aid"));
    }
}
