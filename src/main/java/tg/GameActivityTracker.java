/*
 * Receives Activity lifecycle callbacks and records the matching Activity's latest lifecycle step
 * in a crash tag. Only the Activity whose class name equals the configured name counts. Each step
 * it receives adds the "game_activity" tag with the state's name; others are ignored.
 */
package tg;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.bytedance.crash.Npth;

import java.util.Collections;

/**
 * Follows the game Activity named in the crash config, so reports carry its last lifecycle state.
 */
public class GameActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Compared with the exact runtime class name. A null value never matches, so nothing is
     * tagged.
     */
    private final String gameActivityName;

    public GameActivityTracker(String gameActivityName, Context context) {
        this.gameActivityName = gameActivityName;
    }

    private void follow(Activity activity, String state) {
        // Uses the concrete class, so a subclass of the game Activity does not match.
        if (activity.getClass().getName().equals(gameActivityName)) {
            // Every state is written under the same tag key.
            Npth.addTags(Collections.singletonMap("game_activity", state));
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        follow(activity, "created");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        follow(activity, "started");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        follow(activity, "resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        follow(activity, "paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        follow(activity, "stopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        follow(activity, "destroyed");
    }
}
