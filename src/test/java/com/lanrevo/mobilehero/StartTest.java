/*
 * Checks that the launcher starts MainActivity under the run's application and that the plugin
 * framework is bound to that Activity and builds plugins by class name.
 */
package com.lanrevo.mobilehero;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.cocos2dx.plugin.PluginWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsTheGameWithItsPluginFramework() throws Exception {
        Activity activity = Host.launch().get();
        assertTrue(activity instanceof MainActivity);
        assertSame(RuntimeEnvironment.getApplication(), GameApplication.getInstance());
        assertSame(activity, PluginWrapper.getContext());
        // Probe's only constructor takes a Context, so initPlugin returning a Probe shows it
        // builds plugins through that constructor.
        assertTrue(PluginWrapper.initPlugin(Probe.class.getName()) instanceof Probe);
    }

    public static class Probe {
        public Probe(android.content.Context context) {
        }
    }
}
