/*
 * Tests DeviceUtilsManager.GetValue, ShareDeviceUtils, Util.md5, DeviceEnvironment and DroidDialog
 * on a launched activity. Setup points the static context, activity and persistent path at this
 * run's app, because these values otherwise outlive a single test. Each test then reads device
 * values, forces a tablet screen, checks the persisted data path and the alert dialog, or drives
 * the log-file dialog through its delete confirmation.
 */
package com.weltara.sdk.deviceutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.lanrevo.mobilehero.Host;
import com.weltara.sdk.mufsdk.R;
import com.weltara.sdk.tools.ActivityUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private Activity activity;

    @Before
    public void start() throws Exception {
        activity = Host.launch().get();
        ActivityUtil.getInstance().setCurrentActivity(activity);
        // The Muf singletons keep the first app's context and path for the process: point them
        // at this run's app.
        ShareDeviceUtils.mContext = activity.getApplicationContext();
        ShareDeviceUtils.mActivity = activity;
        // mPersistentDataPath is private and static, so it is reset through reflection.
        Field path = DeviceEnvironment.class.getDeclaredField("mPersistentDataPath");
        path.setAccessible(true);
        path.set(null, "");
    }

    @Test
    public void getValueAnswersThisDevicesValues() throws Exception {
        assertEquals("2", DeviceUtilsManager.GetValue("GetOsType"));
        assertEquals(Build.VERSION.RELEASE, DeviceUtilsManager.GetValue("GetOsVersion"));
        assertEquals("phone", DeviceUtilsManager.GetValue("GetDeviceType"));
        assertEquals(Locale.getDefault().getLanguage(), DeviceUtilsManager.GetValue("GetLanguage"));
        assertEquals(Locale.getDefault().getCountry(), DeviceUtilsManager.GetValue("GetCountry"));
        assertEquals("Mobile Hero", DeviceUtilsManager.GetValue("GetAppName"));
        assertEquals("1.0", DeviceUtilsManager.GetValue("GetVersionCode"));
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID may be null under Robolectric; the expected value maps null to "", which is
        // also what GetValue returns for an unknown key and for the GPS ad id below.
        assertEquals(androidId == null ? "" : androidId, DeviceUtilsManager.GetValue("GetAndroidId"));
        assertTrue(new File(DeviceUtilsManager.GetValue("GetReadWritePath")).isDirectory());
        assertTrue(DeviceUtilsManager.GetValue("GetAvailableDisk").matches("\\d+"));
        assertEquals("", DeviceUtilsManager.GetValue("GetNothing"));
        assertEquals("", DeviceUtilsManager.GetValue("GetGPSAdId"));

        // The identifier appears asynchronously, so the loop polls up to 100 times at 50 ms (about
        // 5 s) until it is non-empty. It must start with 32 lowercase hex digits and end with
        // "none".
        String uid = "";
        for (int i = 0; i < 100 && uid.isEmpty(); i++) {
            Thread.sleep(50);
            uid = DeviceUtilsManager.GetValue("GetDeviceUniqueIdentifier");
        }
        assertTrue(uid, uid.matches("[0-9a-f]{32}.*none"));
    }

    @Test
    public void deviceTypeFollowsTheScreenSizeAndMd5IsLowercaseHex() {
        // The xlarge qualifier makes GetDeviceType answer "tablet"; mContext is set again so it
        // reads the reconfigured application.
        RuntimeEnvironment.setQualifiers("xlarge");
        ShareDeviceUtils.mContext = RuntimeEnvironment.getApplication();
        assertEquals("tablet", new ShareDeviceUtils().GetDeviceType());
        // The expected value is the standard MD5 of "abc", in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.md5("abc"));
    }

    @Test
    public void persistentPathIsKeptAndAlertShowsOnTheActivity() {
        String path = DeviceEnvironment.GetPersistentDataPath(activity);
        assertTrue(new File(path).isDirectory());
        // The computed directory is also stored in the "DeviceSettings" preferences under this
        // key.
        assertEquals(path, activity.getSharedPreferences("DeviceSettings", Context.MODE_PRIVATE)
                .getString("__x__PersistPath_x__KEY__", ""));
        // The alert appears on the activity that setup handed to ActivityUtil.
        DeviceEnvironment.ShowAlertDialog("Notice", "Maintenance at 10:00");
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Notice", alert.getTitle().toString());
        assertEquals("Maintenance at 10:00", alert.getMessage().toString());
    }

    @Test
    public void droidDialogShowsTheFileAndClearsItAfterConfirmation() throws Exception {
        File log = new File(activity.getFilesDir(), "game.log");
        Files.write(log.toPath(), "line one\nline two\n".getBytes("UTF-8"));
        // readFile loads the file into txtContent; startsWith allows the view to show more text
        // after the file's two lines.
        new DroidDialog.Builder(activity).readFile(log.getPath()).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(R.id.txtContent)).getText().toString();
        assertTrue(text.startsWith("line one\nline two\n"));

        // The delete button opens a confirmation dialog. Its positive button, followed by idling
        // the main looper, must leave the file with no content.
        dialog.findViewById(R.id.deletefile).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, log.length());
    }
}
