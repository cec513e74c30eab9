/*
 * Tests CustomerServiceManager against an activity launched through Host. An init with empty type
 * and parameters registers "Elva", and show then opens an alert dialog whose title ends with the
 * app name and whose message lists the passed fields. Unknown types are refused by both init and
 * initWith, while initWith with "elva" registers that type.
 */
package com.weltara.sdk.customerservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lanrevo.mobilehero.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceManagerTest {
    private CustomerServiceManager manager;

    @Before
    public void start() throws Exception {
        Activity activity = Host.launch().get();
        manager = CustomerServiceManager.getInstance();
        manager.setActivity(activity);
    }

    @Test
    public void localConfigRegistersElvaAndShowReachesIt() {
        // Empty type and parameters still succeed. The check below passes with "Elva", and the
        // other test with "elva", so availability lookups do not depend on case.
        assertTrue(manager.init("", ""));
        assertTrue(manager.isAvailable("Elva"));
        manager.show("elva", "{\"userName\":\"Ann\",\"serverId\":\"s1\"}");
        ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown.getTitle().toString().endsWith("mobilehero_android"));
        assertTrue(shown.getMessage().toString().contains("userName=Ann"));
    }

    @Test
    public void unknownTypesAreRefusedAndTheNativeInitRegisters() {
        assertFalse(manager.init("zendesk", "{\"a\":\"1\"}"));
        assertFalse(manager.isAvailable("zendesk"));
        // initWith takes the parameters first and the type second, the reverse of init.
        assertFalse(manager.initWith("{\"a\":\"1\"}", "zendesk"));
        assertTrue(manager.initWith("{\"appId\":\"x\"}", "elva"));
        assertTrue(manager.isAvailable("elva"));
    }
}
