/*
 * Robolectric tests for CalendarManager. Each test launches the host activity, clears the shared
 * result list, creates the plugin through PluginWrapper and sets a display name. It then grants or
 * refuses calendar permission. It checks both the "class|code|message" results the plugin reports
 * and the rows it leaves in the provider's calendars, events and reminders tables. Permission is
 * answered before any event is added, and a refused request makes adds report failure.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import com.lanrevo.mobilehero.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class CalendarManagerTest {
    /**
     * A one-hour event. Times are epoch seconds as strings, 3600 apart, and the 600-second alarm
     * later shows up as 10 reminder minutes.
     */
    private static final String RAID = "{\"title\":\"Raid\",\"description\":\"Guild raid\",\"startTime\":\"1767225600\","
            + "\"endTime\":\"1767229200\",\"alarmBeforeStartTime\":\"600\",\"allDay\":\"false\"}";
    private Activity activity;
    private CalendarManager calendar;

    @Before
    public void start() throws Exception {
        activity = Host.launch().get();
        // The result list is a static list shared by every test, so it is emptied before the
        // plugin is created.
        ShadowShareWrapper.results.clear();
        calendar = (CalendarManager) PluginWrapper.initPlugin(CalendarManager.class.getName());
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("displayName", "Hero");
        calendar.configDeveloperInfo(info);
    }

    /**
     * Requests permission and then answers the pending request as granted; the plugin reports code
     * 4 for that.
     */
    private void grant() {
        calendar.requestPermissions();
        Host.answerPermissions(activity, true);
    }

    /**
     * Reads one column of a calendar-provider table ordered by _id, so index 0 is the first row
     * inserted. The array is sized from the cursor count before the loop fills it.
     */
    private String[] rows(String table, String column) {
        Cursor c = activity.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table),
                new String[]{column}, null, null, "_id");
        String[] values = new String[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            values[i] = c.getString(0);
        }
        c.close();
        return values;
    }

    /**
     * Builds the query the way checkCalendarEvent reads it: times as decimal strings of epoch
     * seconds, and allDay as "true" or "false".
     */
    private boolean check(String title, long start, long end, boolean allDay) throws Exception {
        return calendar.checkCalendarEvent(new JSONObject().put("title", title).put("startTime", "" + start)
                .put("endTime", "" + end).put("allDay", "" + allDay));
    }

    @Test
    public void addsChecksAndDeletesEventsAfterThePermissionRequest() throws Exception {
        assertFalse(calendar.hasGrantedAllPermissions());
        grant();
        // Code 4 with an empty message is the grant report. It is taken off the list so the next
        // assertion sees only the two add results.
        assertEquals("org.cocos2dx.plugin.CalendarManager|4|", ShadowShareWrapper.results.remove(0));
        assertTrue(calendar.hasGrantedAllPermissions());

        calendar.addCalendar(new JSONObject(RAID));
        calendar.addCalendar(new JSONObject(RAID));
        assertEquals("[org.cocos2dx.plugin.CalendarManager|0|, org.cocos2dx.plugin.CalendarManager|0|]",
                ShadowShareWrapper.results.toString());
        // Two adds leave one calendar row but two events, so the calendar is reused. dtstart and
        // dtend are the given seconds times 1000, e.g. 1767225600 becomes 1767225600000.
        assertEquals(1, rows("calendars", "name").length);
        assertEquals("1767225600000", rows("events", "dtstart")[0]);
        assertEquals("1767229200000", rows("events", "dtend")[1]);
        assertEquals("10", rows("reminders", "minutes")[0]);

        // The check finds the stored event. After deleteCalendarEvent by title no events remain,
        // and the same check is false.
        assertTrue(check("Raid", 1767225600, 1767229200, false));
        calendar.deleteCalendarEvent("Raid");
        assertEquals(0, rows("events", "title").length);
        assertFalse(check("Raid", 1767225600, 1767229200, false));
    }

    @Test
    public void checkMatchesTitleWithinSixtySecondsOrTitleAloneAllDay() throws Exception {
        grant();
        calendar.addCalendar(new JSONObject(RAID));
        // Start and end may each differ from the stored ones by at most 60 seconds: +60 on the
        // start and -60 on the end still match, while +61 on the start or -61 on the end does not.
        // With allDay true only the title is compared, so 0 and 0 match, but an empty or different
        // title does not.
        assertTrue(check("Raid", 1767225660, 1767229140, false));
        assertFalse(check("Raid", 1767225661, 1767229200, false));
        assertFalse(check("Raid", 1767225600, 1767229139, false));
        assertTrue(check("Raid", 0, 0, true));
        assertFalse(check("", 1767225600, 1767229200, true));
        assertFalse(check("Boss", 1767225600, 1767229200, true));
    }

    @Test
    public void reminderMinutesAreWholeMinutesOfTheSecondsGiven() throws Exception {
        grant();
        calendar.addCalendar(new JSONObject(RAID).put("alarmBeforeStartTime", "90"));
        calendar.addCalendar(new JSONObject(RAID).put("alarmBeforeStartTime", "59"));
        calendar.addCalendar(new JSONObject(RAID).put("alarmBeforeStartTime", "soon"));
        // Reminder minutes are the seconds divided by 60 and rounded down: 90 gives 1 and 59 gives
        // 0. Text that is no number also gives 0.
        assertEquals("[1, 0, 0]", java.util.Arrays.toString(rows("reminders", "minutes")));
    }

    @Test
    public void refusedByTheProviderReportsFailure() throws Exception {
        // Refusing the permission makes a later add report code 1. Granting afterwards still
        // reports code 4, and the plugin then holds all permissions.
        calendar.requestPermissions();
        Host.answerPermissions(activity, false);
        assertFalse(calendar.hasGrantedAllPermissions());
        ShadowShareWrapper.results.clear();
        calendar.addCalendar(new JSONObject(RAID));
        assertEquals("[org.cocos2dx.plugin.CalendarManager|1|]", ShadowShareWrapper.results.toString());

        ShadowShareWrapper.results.clear();
        grant();
        assertEquals("[org.cocos2dx.plugin.CalendarManager|4|]", ShadowShareWrapper.results.toString());
        assertTrue(calendar.hasGrantedAllPermissions());
    }
}
