/*
 * Robolectric tests for the ShareVK plugin's login. Each test launches the host activity, creates
 * and configures the plugin, and answers the VK authorization that login starts, with a signed-in
 * user or a cancel. It checks the "ShareVK|4|" success and "ShareVK|5|" failure results and the
 * user values getValue returns. @After logs out of the SDK so no session carries into the next
 * test.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lanrevo.mobilehero.Host;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class ShareVKTest {
    private static final String SUCCESS = "org.cocos2dx.plugin.ShareVK|4|";
    private static final String FAILURE = "org.cocos2dx.plugin.ShareVK|5|";
    /**
     * Authorization reply extras. getValue later returns them as token, id and the joined name
     * "AnnLee", first and last name with no space.
     */
    private static final Intent ANN = new Intent().putExtra("access_token", "tok-1").putExtra("user_id", "77")
            .putExtra("first_name", "Ann").putExtra("last_name", "Lee");
    private ActivityController<? extends Activity> controller;
    private ShareVK vk;

    @Before
    public void start() throws Exception {
        controller = Host.launch();
        ShadowShareWrapper.results.clear();
        vk = (ShareVK) PluginWrapper.initPlugin(ShareVK.class.getName());
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("AppID", "123");
        info.put("AppSecret", "s");
        vk.configDeveloperInfo(info);
    }

    @After
    public void signOut() {
        VKSdk.logout();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginSignsInThroughTheActivityAndKeepsTheUser() {
        vk.login();
        Host.answerAuthorization(controller.get(), ANN);
        // The main looper is idled so results posted to it are delivered before the checks.
        idle();
        assertEquals("[" + SUCCESS + "]", ShadowShareWrapper.results.toString());
        assertEquals("AnnLee", vk.getValue("name"));
        assertEquals("77", vk.getValue("id"));
        assertEquals("tok-1", vk.getValue("token"));
        // email is expected to read the joined name, and phone to be empty.
        assertEquals("AnnLee", vk.getValue("email"));
        assertEquals("", vk.getValue("phone"));

        // Logging in again while signed in starts no authorization activity and reports success at
        // once.
        vk.login();
        idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        assertEquals("[" + SUCCESS + ", " + SUCCESS + "]", ShadowShareWrapper.results.toString());

        vk.logout();
        assertEquals("", vk.getValue("id"));
    }

    @Test
    public void cancelFailsAndResultsWaitForResume() {
        vk.login();
        // A null reply counts as a cancel: failure is reported and no name is kept.
        Host.answerAuthorization(controller.get(), null);
        idle();
        assertEquals("[" + FAILURE + "]", ShadowShareWrapper.results.toString());
        assertEquals("", vk.getValue("name"));

        ShadowShareWrapper.results.clear();
        vk.login();
        // While the activity is paused the answer yields no result; the result arrives only after
        // resume.
        controller.pause();
        Host.answerAuthorization(controller.get(), ANN);
        idle();
        assertEquals(0, ShadowShareWrapper.results.size());
        controller.resume();
        idle();
        assertEquals("[" + SUCCESS + "]", ShadowShareWrapper.results.toString());

        // The user request fails while a login is in progress: the login fails.
        ShadowShareWrapper.results.clear();
        vk.logout();
        vk.login();
        // An error from the user request listener during a login turns that login into a failure.
        vk.mRequestListener.onError(new VKError(VKError.VK_API_ERROR));
        idle();
        assertEquals("[" + FAILURE + "]", ShadowShareWrapper.results.toString());
    }
}
