/*
 * Activity that starts the plugin framework and forwards its lifecycle, activity-result and
 * permission-result events to PluginWrapper.
 */
package com.lanrevo.mobilehero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.plugin.PluginWrapper;

/**
 * The game's Activity: sets the plugin framework going and hands the Activity's events on to the
 * loaded plugins.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the plugins are set up with an already created Activity.
        PluginWrapper.init(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each forward follows the super call, so plugins see the event after the Activity has
        // handled it.
        PluginWrapper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginWrapper.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PluginWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
