/*
 * Drives reminder storage and alarms through the js bridge and observes them with Robolectric's
 * shadow alarm and notification managers. save builds the savenotification command, and
 * fireNextAlarm runs the earliest alarm and drains the main looper so its broadcast reaches the
 * receiver. The cases cover posting and restoring after boot, weekday filtering, expiry of past
 * reminders, and keeping the wall-clock time across daylight-saving and permanent offset changes.
 * Some cases change the default zone, and restoreZone puts it back after each one.
 */
package com.belrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.DateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class RemindersTest extends JsSide {
    /**
     * Both values are in milliseconds, and DAY is a fixed 24 hours, so DST shifts show up as an
     * hour of difference.
     */
    static final long HOUR = 3600000, DAY = 24 * HOUR;
    /**
     * The zone is captured at construction so restoreZone can undo any setDefault call.
     */
    final TimeZone zone = TimeZone.getDefault();
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * time and wakeup are sent as strings, and days is a comma list of weekdays with Sunday 0
     * (empty for a one-shot); e.g. save(0, 5, "", 5, 9) gives ["savenotification", 0, "5", "", 5,
     * "9"].
     */
    static String save(int id, long time, String days, int cycles, long wakeup) {
        return "[\"savenotification\", " + id + ", \"" + time + "\", \"" + days + "\", " + cycles + ", \"" + wakeup + "\"]";
    }

    /** Lets the next alarm go off and its broadcast reach the receiver. */
    void fireNextAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The fired alarm's broadcast is queued on the main looper; without idle() the receiver
        // would not have run when the assertions look.
        shadowMainLooper().idle();
    }

    @Test
    public void reminderPostsLocalizedNotificationSurvivesRebootAndOpensApp() throws Exception {
        long time = System.currentTimeMillis() + HOUR, wakeup = time + 8 * HOUR;
        assertEquals("[0]", js(save(0, time, "", 5, wakeup)));
        assertEquals(time, alarms.peekNextScheduledAlarm().triggerAtTime);
        fireNextAlarm();
        Notification shown = notifications.getNotification(NotificationReceiver.NOTIFICATION_BEDTIME_ID);
        assertEquals("Time to go to bed", shown.extras.getString(Notification.EXTRA_TITLE));
        // The expected text uses the default locale's short time format, matching however the
        // module formats the wake-up time.
        assertEquals("Go to bed now to wake up at " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(wakeup)) + ".",
                shown.extras.getString(Notification.EXTRA_TEXT));

        ShadowAlarmManager.reset(); // a reboot drops every alarm
        // After the boot broadcast the reminder is armed again from storage, and loadnotifications
        // shows it as id|time|days|cycles|wakeup with id 1.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowMainLooper().idle();
        assertEquals(time, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals("[\"1|" + time + "||5|" + wakeup + "\"]", js("[\"loadnotifications\"]"));

        // Tapping starts an activity; handing that intent to the running activity's onNewIntent
        // must emit onNotificationClicked with id, cycles and wakeup.
        shown.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        out.clear();
        new Instrumentation().callActivityOnNewIntent(NativeTasks.ReactContext.getCurrentActivity(), tap);
        assertEquals("event onNotificationClicked {\"cycles\":\"5\",\"id\":1,\"wakeup\":\"" + wakeup + "\"}", String.join("\n", out));
        // A fresh MainActivity launched with the same intent must report id, wakeup and cycles at
        // positions 7, 8 and 13 of the initialload reply.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        JsonArray load = JsonParser.parseString(js("[\"initialload\", false, 0]")).getAsJsonArray();
        assertEquals("1 " + wakeup + " 5", load.get(7) + " " + load.get(8).getAsString() + " " + load.get(13));
    }

    @Test
    public void repeatingReminderSilentOnUnlistedDaysKeepsItsChainUntilDeleted() throws Exception {
        long time = System.currentTimeMillis() + HOUR;
        int today = LocalDate.now().getDayOfWeek().getValue() % 7; // Sunday is 0
        // The days are tomorrow and yesterday, so firing today posts nothing, yet an alarm at the
        // same trigger time stays scheduled.
        js(save(0, time, (today + 1) % 7 + "," + (today + 6) % 7, 2, 0));
        fireNextAlarm();
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertEquals(time, alarms.peekNextScheduledAlarm().triggerAtTime);
        // Resaving as id 1 with today's weekday makes the next firing post, and with wakeup 0 the
        // text names no time.
        js(save(1, time, "" + today, 2, 0));
        fireNextAlarm();
        assertEquals("Go to bed now to wake up rested.", notifications.getNotification(NotificationReceiver.NOTIFICATION_BEDTIME_ID)
                .extras.getString(Notification.EXTRA_TEXT));
        assertEquals(time, alarms.peekNextScheduledAlarm().triggerAtTime);
        // Deleting answers [], leaves an empty list, and leaves no alarm scheduled.
        assertEquals("[]\n[\"\"]", js("[\"deletenotification\", 1]", "[\"loadnotifications\"]"));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void pastRemindersExpireOrMoveToTheirNextDay() throws Exception {
        // UTC has no DST, so DAY steps are exact here.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // daily is 2 days and 1 hour past, so its next step after now is daily + 3 DAY, 23 hours
        // ahead.
        long now = System.currentTimeMillis(), daily = now - 2 * DAY - HOUR;
        js(save(0, now - 11 * DAY, "", 1, 0), save(0, now - DAY, "", 2, 0), save(0, daily, "0,1,2,3,4,5,6", 3, 0));
        // Only the daily one is armed: a one-shot reminder more than 5 minutes past gets no alarm.
        assertEquals(daily + 3 * DAY, alarms.getNextScheduledAlarm().triggerAtTime);
        assertNull(alarms.peekNextScheduledAlarm());
        // One-shot reminders are dropped 10 days after their time (and their id is free again).
        assertEquals("[\"1|" + (now - DAY) + "||2|0\\n2|" + (daily + 3 * DAY) + "|0,1,2,3,4,5,6|3|0\"]", js("[\"loadnotifications\"]"));
    }

    @Test
    public void repeatingReminderKeepsItsClockTimeAcrossDaylightSavingChanges() throws Exception {
        long now = System.currentTimeMillis();
        // These GMT+1 calendars fix the dates 10 days ago and 100 days ahead, which serve as the
        // two transition dates.
        Calendar was = Calendar.getInstance(TimeZone.getTimeZone("GMT+1")), next = (Calendar) was.clone();
        was.setTimeInMillis(now - 10 * DAY);
        next.setTimeInMillis(now + 100 * DAY);
        int m = was.get(Calendar.MONTH), d = was.get(Calendar.DAY_OF_MONTH), m2 = next.get(Calendar.MONTH), d2 = next.get(Calendar.DAY_OF_MONTH);
        // Clocks went forward (gap) or back (overlap) at 2:00 ten days ago; each case: zone, hour, days before the change.
        TimeZone gap = new SimpleTimeZone(HOUR_INT, "gap", m, d, 0, 2 * HOUR_INT, m2, d2, 0, 2 * HOUR_INT);
        TimeZone overlap = new SimpleTimeZone(HOUR_INT, "overlap", m2, d2, 0, 2 * HOUR_INT, m, d, 0, 2 * HOUR_INT);
        // For example, {gap, 22, 1} sets the first reminder at 22:30 the day before clocks went
        // forward, and {overlap, 0, 0} at 00:30 on the change day, before the 2:00 switch.
        Object[][] cases = {{gap, 22, 1}, {gap, 23, 1}, {overlap, 0, 0}, {overlap, 22, 1}};
        for (Object[] c : cases) {
            TimeZone.setDefault((TimeZone) c[0]);
            Calendar local = Calendar.getInstance();
            // d - c[2] can be 0; lenient Calendar rolls that to the last day of the previous
            // month.
            local.set(was.get(Calendar.YEAR), m, d - (int) c[2], (int) c[1], 30, 0);
            local.set(Calendar.MILLISECOND, 0);
            // steps rounds the span since first up to whole 24-hour days; e.g. first 10.9 days
            // back gives first + 11 DAY. The stored time may differ from that by the DST hour at
            // most.
            long first = local.getTimeInMillis(), steps = first + (now - first + DAY - 1) / DAY * DAY;
            // The deletion removes the reminder the previous case stored as id 1 before saving
            // this one.
            js("[\"deletenotification\", 1]", save(0, first, "0,1,2,3,4,5,6", 1, 0));
            // The second |-separated field of the stored record is its time in milliseconds.
            local.setTimeInMillis(Long.parseLong(js("[\"loadnotifications\"]").split("\\|")[1]));
            String name = ((TimeZone) c[0]).getID() + " " + c[1];
            // The stepped time must still read the hour and minute it was set at.
            assertEquals(name, c[1] + ":30", local.get(Calendar.HOUR_OF_DAY) + ":" + local.get(Calendar.MINUTE));
            assertTrue(name, Math.abs(local.getTimeInMillis() - steps) <= HOUR);
        }
    }

    @Test
    public void olderRemindersKeepTheirClockTimeWhenTheHourWrapsPastMidnight() {
        // Istanbul's clocks went an hour forward for good in 2016: a daily 23:30 reminder from
        // 2015 steps to 00:30 and belongs at 23:30 the day before, as set and as loaded.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Istanbul"));
        Calendar local = Calendar.getInstance();
        local.set(2015, Calendar.JANUARY, 10, 23, 30, 0);
        local.set(Calendar.MILLISECOND, 0);
        // The older Notifications class both sets and reloads through Get, and both times must
        // read 23 local and fall within the next 23 hours, not a day too far.
        com.belrevo.sleepcalculator.Notifications older = new com.belrevo.sleepcalculator.Notifications(app);
        older.SaveNotification(0, local.getTimeInMillis(), Arrays.asList(0, 1, 2, 3, 4, 5, 6), 1, 0);
        long set = older.notifications.get(0).time;
        long loaded = com.belrevo.sleepcalculator.Notifications.Get(app).notifications.get(0).time, now = System.currentTimeMillis();
        for (long time : new long[]{set, loaded}) {
            local.setTimeInMillis(time);
            assertEquals(23, local.get(Calendar.HOUR_OF_DAY));
            assertTrue(time < now + DAY - HOUR);
        }
    }

    /**
     * SimpleTimeZone takes int milliseconds, so HOUR is narrowed here.
     */
    static final int HOUR_INT = (int) HOUR;
}
