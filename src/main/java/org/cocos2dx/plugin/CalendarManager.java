/*
 * Adds, finds and deletes device calendar events through the CalendarContract content provider,
 * and reports outcomes through ShareWrapper.onShareResult with this instance as the adapter.
 * Before inserting an event, addCalendar looks for a calendar whose NAME is CALENDARS_NAME and
 * creates it as a local sync-adapter calendar when it is absent, so later events reuse that
 * calendar id. checkCalendarEvent and deleteCalendarEvent scan every event row the provider
 * returns and match on exact title. The permission helpers delegate to PluginWrapper for the read
 * and write calendar permissions, and a permission result for request code 101 is reported as code
 * 4.
 */
package org.cocos2dx.plugin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.icu.util.TimeZone;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class CalendarManager implements InterfaceShare{
    protected Context mContext;
    /**
     * Always this instance; it is passed as the plugin reference to every
     * ShareWrapper.onShareResult call.
     */
    protected CalendarManager mAdapter;

    private String PERMISSION_READ_CALENDAR = "android.permission.READ_CALENDAR";
    private String PERMISSION_WRITE_CALENDAR = "android.permission.WRITE_CALENDAR";
    /**
     * Request code handed to PluginWrapper.requestUserPermissions; onRequestPermissionsResult
     * reacts only to this value.
     */
    private int PERMISSION_CALENDAR_CODE = 101;

    private static final String TAG = "CalendarManager";

    private boolean isWaitingRead = false;
    private boolean isWaitingWrite = false;

    private String CALENDER_URL = "content://com.android.calendar/calendars";
    private String CALENDER_EVENT_URL = "content://com.android.calendar/events";
    private String CALENDER_REMINDER_URL = "content://com.android.calendar/reminders";

    /**
     * NAME is the key checkCalendarAccount matches on, so changing it makes the next addCalendar
     * create a separate calendar instead of reusing the existing one.
     */
    private String CALENDARS_NAME = "samplegame";
    private String CALENDARS_ACCOUNT_NAME = "samplegame@studio.example";
    private String CALENDARS_ACCOUNT_TYPE = "com.example.samplegame";
    /**
     * Set by configDeveloperInfo and read only when the calendar is created, so a later change
     * does not alter a calendar that already exists.
     */
    private String CALENDARS_DISPLAY_NAME = "";

    /**
     * Inserts the app's calendar row and returns the id parsed from the returned Uri, or -1 when
     * the provider returns null. The insert Uri carries CALLER_IS_SYNCADAPTER plus the account
     * name and type, because the provider accepts new calendars only from sync-adapter callers.
     */
    private long addCalendarAccount(Context context) {
        String timeZone;
        //得到当前时区
        int sdkInt = Build.VERSION.SDK_INT;
        // The time zone ID comes from android.icu on API 24 and later, and from the older Time
        // class below that.
        if (sdkInt >= Build.VERSION_CODES.N) {
            TimeZone tz = TimeZone.getDefault();
            timeZone = tz.getID();
        }
        else {
            timeZone = Time.getCurrentTimezone();
        }

        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.NAME, CALENDARS_NAME);
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE);
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDARS_DISPLAY_NAME);
        value.put(CalendarContract.Calendars.VISIBLE, 1);
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_ROOT);
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone);
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 1);
        // ACCOUNT_NAME and ACCOUNT_TYPE are put a second time, and ContentValues keeps the last
        // value, so the row stores ACCOUNT_TYPE_LOCAL while the Uri query below carries
        // CALENDARS_ACCOUNT_TYPE.
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        value.put(CalendarContract.Calendars.IS_PRIMARY, 1);

        Uri calendarUri = Uri.parse(CALENDER_URL);
        calendarUri = calendarUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,CALENDARS_ACCOUNT_TYPE)
                .build();

        Uri result = context.getContentResolver().insert(calendarUri, value);
        long id = (result == null) ? -1 : ContentUris.parseId(result);
        return id;
    }

    /**
     * Returns the id of the existing calendar, or creates one and searches again so the id always
     * comes from the same name lookup; returns -1 if creation or the second lookup fails.
     */
    private int checkAndAddCalendarAccount(Context context) {
        int oldId = checkCalendarAccount(context);
        if (oldId >= 0) {
            return oldId;
        } else {
            long addId = addCalendarAccount(context);
            if (addId >= 0) {
                return checkCalendarAccount(context);
            } else {
                return -1;
            }
        }
    }

    /**
     * Scans every calendar the provider returns and gives the _ID of the first row whose NAME
     * equals CALENDARS_NAME, or -1 when the cursor is null or nothing matches.
     */
    private int checkCalendarAccount(Context context) {
        Cursor cursor = context.getContentResolver().query(Uri.parse(CALENDER_URL),
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME}, null, null, null);
        if (null == cursor) {
            return -1;
        }
        // The finally block closes the cursor even on the early return from inside the loop.
        try {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String str_name = cursor.getString(cursor
                            .getColumnIndex(CalendarContract.Calendars.NAME));
                    if (CALENDARS_NAME.equals(str_name)) {
                        int id = cursor.getInt(cursor
                                .getColumnIndex(CalendarContract.Calendars._ID));
                        return id;
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        return -1;
    }

    public CalendarManager(Context context) {
        mContext = context;
        mAdapter = this;
    }

    @Override
    public void share(Hashtable<String, String> hashtable) {

    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> developerInfo) {
        // Hashtable.get returns null when displayName is absent, which leaves the display name
        // null. It must be set before the first addCalendar to appear on the created calendar.
        CALENDARS_DISPLAY_NAME = developerInfo.get("displayName");
    }

    @Override
    public void setDebugMode(boolean bDebugMode) {

    }

    @Override
    public String getSDKVersion() {
        return null;
    }

    @Override
    public String getPluginVersion() {
        return null;
    }

    /**
     * Comma-separated names of both permissions.
     */
    public String getNeedPermissions() {
        return PERMISSION_READ_CALENDAR + "," + PERMISSION_WRITE_CALENDAR;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissionList,int[] grantResults) {

        // The grant results are not inspected: any result for this request code is reported as
        // code 4, so the caller must check again, for example with hasGrantedAllPermissions.
        if(requestCode == PERMISSION_CALENDAR_CODE){
            ShareWrapper.onShareResult(mAdapter, 4, "");
        }
    }

    /**
     * True if PluginWrapper allows a request for either permission.
     */
    public boolean canRequestPermissions() {
        return PluginWrapper.canRequestPermissions(PERMISSION_READ_CALENDAR) || PluginWrapper.canRequestPermissions(PERMISSION_WRITE_CALENDAR);
    }

    /**
     * Requests only the permissions not yet granted; when both are already held, no request is
     * made.
     */
    public void requestPermissions() {
        List<String> permissions = new ArrayList<String>();
        if (!PluginWrapper.checkPermission(PERMISSION_READ_CALENDAR)) {
            permissions.add(PERMISSION_READ_CALENDAR);
        }

        if (!PluginWrapper.checkPermission(PERMISSION_WRITE_CALENDAR)) {
            permissions.add(PERMISSION_WRITE_CALENDAR);
        }

        if (permissions.size() > 0) {
            PluginWrapper.requestUserPermissions(permissions,PERMISSION_CALENDAR_CODE);
        }
    }

    public boolean hasGrantedAllPermissions() {
        return  PluginWrapper.checkPermission(PERMISSION_READ_CALENDAR) && PluginWrapper.checkPermission(PERMISSION_WRITE_CALENDAR);
    }

    /**
     * Reads the event from jsonObject, inserts it into the app's calendar and adds one alert
     * reminder. It reports 0 on success and 1 when the calendar cannot be found or created, when
     * the event insert returns null, or when anything throws. startTime and endTime are strings of
     * epoch seconds; a missing or unparsable value leaves 0.
     */
    public void addCalendar(JSONObject jsonObject) {
        int calId = checkAndAddCalendarAccount(mContext); //检查是否有日历账户，有则返回ID，无则添加后返回ID
        if (calId < 0) {
            ShareWrapper.onShareResult(mAdapter, 1, "");
            return;
        }

        try {
            String title;
            if (jsonObject.has("title")) {
                title = jsonObject.getString("title");
            } else {
                title = "";
            }
            String desc;
            if (jsonObject.has("description")) {
                desc = jsonObject.getString("description");
            } else {
                desc = "";
            }
            String strStartTime;
            long startTime = 0;
            if (jsonObject.has("startTime")) {
                strStartTime = jsonObject.getString("startTime");
                try {
                    // A parse error is logged and leaves the time at 0 instead of aborting the
                    // insert.
                    startTime = Long.parseLong(strStartTime);
                } catch (Throwable e) {
                    Log.d(TAG, "addCalendar, startTime, error: " + e.toString());
                }
            }
            String strEndTime;
            long endTime = 0;
            if (jsonObject.has("endTime")) {
                strEndTime = jsonObject.getString("endTime");
                try {
                    endTime = Long.parseLong(strEndTime);
                } catch (Throwable e) {
                    Log.d(TAG, "addCalendar, endTime, error: " + e.toString());
                }
            }
            String strAlarmBeforeStartTime;
            int alarmBeforeTime = 0;
            // A missing key makes getString throw JSONException, which is caught here, so the
            // reminder defaults to 0 minutes before the start.
            try {
                strAlarmBeforeStartTime = jsonObject.getString("alarmBeforeStartTime");
                alarmBeforeTime = Integer.parseInt(strAlarmBeforeStartTime);
            } catch (Throwable e) {
                Log.d(TAG, "shareContent, alarmBeforeStartTime, error: " + e.toString());
            }
            String strAllDay;
            // Defaults to true, and a missing key keeps that default. Boolean.parseBoolean yields
            // true only for "true" in any letter case, so any other string means a timed event.
            boolean isAllDay = true;
            try {
                strAllDay = jsonObject.getString("allDay");
                isAllDay = Boolean.parseBoolean(strAllDay);
            } catch (Throwable e) {
                Log.d(TAG, "shareContent, allDay, error: " + e.toString());
            }

            String timeZone;
            //得到当前时区
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.N) {
                TimeZone tz = TimeZone.getDefault();
                timeZone = tz.getID();
            }
            else {
                timeZone = Time.getCurrentTimezone();
            }

            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.TITLE, title);
            event.put(CalendarContract.Events.DESCRIPTION, desc);
            event.put(CalendarContract.Events.CALENDAR_ID, calId);
            // Seconds are converted to the milliseconds that DTSTART and DTEND expect; for
            // example, 1700000000 becomes 1700000000000.
            event.put(CalendarContract.Events.DTSTART, startTime * 1000);
            event.put(CalendarContract.Events.DTEND, endTime * 1000);
            event.put(CalendarContract.Events.HAS_ALARM, 1);
            event.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
            event.put(CalendarContract.Events.ALL_DAY, isAllDay ? "1" : "0");
            //插入事件 返回事件的Uri  从Uri中解析出id，这个id主要用来添加提醒
            Uri newEvent = mContext.getContentResolver().insert(Uri.parse(CALENDER_EVENT_URL), event);
            if (newEvent == null) {
                // 添加日历事件失败
                ShareWrapper.onShareResult(mAdapter, 1, "");
            } else {
                //成功添加日程，添加一个提醒，提前时间由秒换算成分钟
                ContentValues values = new ContentValues();
                // The reminder is tied to the event id parsed from the new event's Uri.
                values.put(Reminders.EVENT_ID, ContentUris.parseId(newEvent));
                // Integer division drops leftover seconds: 90 seconds gives a 1-minute reminder,
                // and anything under 60 gives 0.
                values.put(Reminders.MINUTES, alarmBeforeTime / 60);
                values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                // The reminder insert result is not checked, so code 0 is reported once the event
                // itself is added.
                mContext.getContentResolver().insert(Uri.parse(CALENDER_REMINDER_URL), values);
                ShareWrapper.onShareResult(mAdapter, 0, "");
            }
        } catch (Throwable e) {
            Log.d(TAG, "addCalendar, error: " + e.toString());
            ShareWrapper.onShareResult(mAdapter, 1, "");
        }
    }

    /**
     * Returns true when some event has exactly the given non-empty title and, for timed queries, a
     * start and an end each within 60 seconds of the requested epoch-second values; all-day
     * queries match on title alone. It scans every event from every calendar the provider returns,
     * not only the app's own calendar. It returns false on a null cursor or on any exception.
     */
    public boolean checkCalendarEvent(JSONObject jsonObject) {
        Cursor cursor = mContext.getContentResolver().query(Uri.parse(CALENDER_EVENT_URL),
                null, null, null, null);
        if (null == cursor) {
            return false;
        }
        try {
            String title;
            if (jsonObject.has("title")) {
                title = jsonObject.getString("title");
            } else {
                title = "";
            }
            String strAllDay;
            boolean isAllDay = true;
            try {
                strAllDay = jsonObject.getString("allDay");
                isAllDay = Boolean.parseBoolean(strAllDay);
            } catch (Throwable e) {
                Log.d(TAG, "shareContent, allDay, error: " + e.toString());
            }
            String strStartTime;
            long startTime = 0;
            String strEndTime;
            long endTime = 0;
            // Times are read only for timed queries, because the all-day match ignores them.
            if (!isAllDay) {
                if (jsonObject.has("startTime")) {
                    strStartTime = jsonObject.getString("startTime");
                    try {
                        startTime = Long.parseLong(strStartTime);
                    } catch (Throwable e) {
                        Log.d(TAG, "addCalendar, startTime, error: " + e.toString());
                    }
                }
                if (jsonObject.has("endTime")) {
                    strEndTime = jsonObject.getString("endTime");
                    try {
                        endTime = Long.parseLong(strEndTime);
                    } catch (Throwable e) {
                        Log.d(TAG, "addCalendar, endTime, error: " + e.toString());
                    }
                }
            }
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String strTitle = cursor.getString(cursor
                            .getColumnIndex(CalendarContract.Events.TITLE));
                    String strDesc = cursor.getString(cursor
                            .getColumnIndex(CalendarContract.Events.DESCRIPTION));
                    long iStartTime = 0;
                    long iEndTime = 0;

                    // 时间解析失败的事件跳过
                    try {
                        String dtStart = cursor.getString(cursor
                                .getColumnIndex(CalendarContract.Events.DTSTART));
                        iStartTime = Long.parseLong(dtStart);
                        try {
                            String dtEnd = cursor.getString(cursor
                                    .getColumnIndex(CalendarContract.Events.DTEND));
                            iEndTime = Long.parseLong(dtEnd);
                        }
                        catch (Exception e) {
                            Log.d(TAG, "checkCalendarEvent, error: " + e.toString());
                            // The cursor must advance before continue, otherwise the loop would
                            // read the same row again forever.
                            cursor.moveToNext();
                            continue;
                        }
                    }
                    catch (Exception e) {
                        Log.d(TAG, "checkCalendarEvent, error: " + e.toString());
                        cursor.moveToNext();
                        continue;
                    }

                    // An empty requested title never matches, so such a query always returns
                    // false.
                    if (!TextUtils.isEmpty(title) && title.equals(strTitle)) {
                        if (isAllDay) {
                            return true;
                        }
                        else {
                            // The window is plus or minus 60 seconds, in milliseconds: startTime
                            // 1000 accepts a DTSTART from 940000 to 1060000, and the end time is
                            // checked the same way.
                            if (iStartTime >= (startTime - 60)*1000 && iStartTime <= (startTime + 60)*1000 &&
                                    iEndTime >= (endTime - 60) * 1000 && iEndTime <= (endTime + 60) * 1000) {
                                return true;
                            }
                        }
                    }
                    cursor.moveToNext();
                }
            }
        }
        catch (Exception e) {
            Log.d(TAG, "checkCalendarEvent, error: " + e.toString());
        }
        finally {
            cursor.close();
        }
        return false;
    }

    /**
     * Deletes every event row whose title is exactly eventTitle, across all calendars the provider
     * returns, with one delete per id. A null or empty title deletes nothing. The loop stops early
     * only if a delete returns -1.
     */
    public void deleteCalendarEvent(String eventTitle) {
        Cursor cursor = mContext.getContentResolver().query(Uri.parse(CALENDER_EVENT_URL),
                null, null, null, null);
        if (null == cursor) {
            return;
        }
        try {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String strTitle = cursor.getString(cursor
                            .getColumnIndex(CalendarContract.Events.TITLE));

                    if (!TextUtils.isEmpty(eventTitle) && eventTitle.equals(strTitle)) {
                        int id = cursor.getInt(cursor
                                .getColumnIndex(CalendarContract.Events._ID));
                        // The Uri is built from the row _ID so that each delete targets a single
                        // event.
                        Uri deleteUri = ContentUris.withAppendedId(Uri.parse(CALENDER_EVENT_URL), id);
                        int rows = mContext.getContentResolver().delete(deleteUri, null, null);
                        if (rows == -1) {
                            return;
                        }
                    }
                    cursor.moveToNext();
                }
            }
        }
        finally {
            cursor.close();
        }
    }
}
