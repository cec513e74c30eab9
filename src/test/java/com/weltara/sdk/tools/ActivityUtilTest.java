/*
 * Tests ActivityUtil's toast and its progress notifications on the current activity.
 * UpdateNotification takes a JSON string with ntf_id, ntf_title, ntf_content and ntf_progress, and
 * posted reads the notification back by that id from the shadow NotificationManager.
 */
package com.weltara.sdk.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lanrevo.mobilehero.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityUtilTest {
    private Activity activity;

    @Before
    public void start() throws Exception {
        activity = Host.launch().get();
        ActivityUtil.getInstance().setCurrentActivity(activity);
    }

    private Notification posted(int id) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void toastAndProgressNotificationShow() {
        ActivityUtil.getInstance().ShowToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        ActivityUtil.getInstance().UpdateNotification("{\"ntf_id\":\"7\",\"ntf_title\":\"Update\","
                + "\"ntf_content\":\"Downloading\",\"ntf_progress\":\"40\"}");
        Notification n = posted(7);
        assertEquals("Update", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(40, n.extras.getInt(Notification.EXTRA_PROGRESS));
        // The notification must use the package name as its channel id, carry a small icon and
        // have an immutable content intent.
        assertEquals(activity.getPackageName(), n.getChannelId());
        assertNotEquals(0, n.getSmallIcon().getResId());
        assertTrue(n.contentIntent.isImmutable());

        // A progress of 150 lies outside 0 to 100 and is posted as 0, replacing the earlier
        // notification with the same id 7.
        ActivityUtil.getInstance().UpdateNotification("{\"ntf_id\":\"7\",\"ntf_title\":\"Update\","
                + "\"ntf_content\":\"Downloading\",\"ntf_progress\":\"150\"}");
        assertEquals(0, posted(7).extras.getInt(Notification.EXTRA_PROGRESS));
    }
}
