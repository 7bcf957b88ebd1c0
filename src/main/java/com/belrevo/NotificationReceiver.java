/*
 * Handles the app's alarm broadcasts, choosing a path by the "notificationid" extra. A positive id
 * fires a stored bedtime reminder and, if it repeats, schedules its next run. The codes -25 and
 * -26 stop or snooze a wake-up alarm by sending local broadcasts. Otherwise a positive "alarmid"
 * whose marker file exists sounds a secondary alarm. On Android 10 and newer that alarm is a
 * heads-up notification reposted on a Handler timer until the stop path clears the shared static
 * flag; older versions open WakeUpActivity instead.
 */
package com.belrevo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * IDs given to NotificationManager.notify: each new bedtime reminder replaces the previous one
     * under 124, and the stop path cancels the alarm notification under 125.
     */
    public static final int NOTIFICATION_BEDTIME_ID = 124;
    public static final int NOTIFICATION_ALARM_ID = 125;

    private Runnable mHeadsUpAlarmTicket;
    private Handler mHeadsUpAlarmHandler;
    /**
     * Static so that a stop broadcast handled by any receiver instance halts a heads-up loop
     * started by another; it is set true when the loop starts and false on stop.
     */
    static boolean mHeadsUpAlarmContinue = false;
    /**
     * Number of ticks in the current heads-up loop; once it reaches 36 the loop stops rescheduling
     * itself.
     */
    int mHeadsUpAlarmCount = 0;

    @Override
    public void onReceive( Context context, Intent intent)
    {
        // Defaults to 0 when absent; 0 and negatives other than -25 and -26 fall through to the
        // alarm-id path below.
        int notificationid = intent.getIntExtra("notificationid", 0);
        if(notificationid > 0) {
            final int cycles = intent.getIntExtra("cycles", 0);
            final long wakeup = intent.getLongExtra("wakeup", 0);
            Notifications list = Notifications.Get(context);
            Notification not = list.GetNotification(notificationid);
            if(not != null) {

                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1
                // gives 0 to 6, the form the repeat list is checked in.
                int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
                // A reminder with no repeat days always fires; a repeating one fires only on
                // listed weekdays, e.g. a list of 1 and 5 fires on Monday and Friday only.
                if (not.repeat.size() == 0 || not.repeat.contains(weekday)) {
                    SendNotification(context, notificationid, cycles, wakeup);
                }
                // Repeating reminders schedule their next run here, on listed and unlisted days
                // alike; AddAndroidNotification moves the time forward past now by whole days.
                if(not.repeat.size() > 0)
                    list.AddAndroidNotification(not);
            }
            return;
        }else if (notificationid == -25) { //FINISH WAKE UP ALARM

            final LocalBroadcastManager localman = LocalBroadcastManager.getInstance(context);

            Log.i("sc24", "Stop requested");

            // With the flag cleared, the next scheduled tick returns without reposting, which ends
            // the heads-up loop.
            mHeadsUpAlarmContinue = false;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancel failures are swallowed so that the stop and finish broadcasts below are still
            // sent.
            try{
                notificationManager.cancel(NOTIFICATION_ALARM_ID);
            }catch(Exception e){}

            Intent stopIntent = new Intent("STOP_TRACKING");
            stopIntent.putExtra("emitOnStop", true);
            localman.sendBroadcast(stopIntent);

            Intent finishIntent = new Intent("WAKEUP_FINISH");
            localman.sendBroadcast(finishIntent);

            return;
        }else if (notificationid == -26) { //SNOOZE WAKE UP ALARM

            final LocalBroadcastManager localman = LocalBroadcastManager.getInstance(context);

            Intent snoozeIntent = new Intent("ALARM_SNOOZE");
            localman.sendBroadcast(snoozeIntent);

            Intent finishIntent = new Intent("WAKEUP_FINISH");
            localman.sendBroadcast(finishIntent);
            return;
        }

        // Reached only when notificationid is 0 or a negative value other than -25 and -26.
        final long alarmid = intent.getLongExtra("alarmid", 0);
        final String ringtoneurl = intent.getStringExtra("ringtoneurl");

        if(alarmid > 0){
            // A file named after the alarm id acts as a marker: the alarm sounds only if it
            // exists, and it is deleted first, so a second delivery of the same alarm id finds no
            // file and does nothing.
            boolean fileexists = false;
            try{
                String path = context.getFilesDir() + File.separator + TrackingService.ALARM_FOLDER + File.separator + alarmid;
                File file = new File(path);

                if (file.exists()) {
                    fileexists = true;
                }
            }catch (Exception e){}

            if (fileexists) {

                try{
                    String path = context.getFilesDir() + File.separator + TrackingService.ALARM_FOLDER + File.separator + alarmid;
                    File file = new File(path);
                    file.delete();
            }catch (Exception e) {}

                try{
                    // A screen-bright wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on;
                    // the one-second timeout frees it even if an exception skips the release
                    // below.
                    final PowerManager.WakeLock wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SleepCalculator:WakeUpSecondaryAlarm");
                    wakeLock.acquire(1*1000L);


                NativeTasks.StopSleepSound();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) //IF ANDROID IS 10 OR NEWER
                {

                    mHeadsUpAlarmHandler = new Handler();
                    mHeadsUpAlarmContinue = true;
                    mHeadsUpAlarmCount = 0;

                    // Each tick counts itself, reposts the heads-up notification under the alarm
                    // id (replacing the earlier one) and reschedules itself 26,309 ms later.
                    // Counts 1 to 35 post, so there are at most 35 posts spread over about 34 ×
                    // 26.3 s ≈ 15 minutes.
                    mHeadsUpAlarmTicket = new Runnable() {
                        public void run() {
                            if(!mHeadsUpAlarmContinue) return;

                            mHeadsUpAlarmCount++;
                            if(mHeadsUpAlarmCount < 36) {
                                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                android.app.Notification notification = TrackingService.GetHeadsUpNotification(context, false, ringtoneurl);
                                try {
                                    notificationManager.notify(NOTIFICATION_ALARM_ID, notification);
                                } catch (Exception e) {
                                }

                                // repeat about every 26 seconds
                                mHeadsUpAlarmHandler.postDelayed(mHeadsUpAlarmTicket, 25*1000 + 1309);
                            }
                        }
                    };
                    // Handler() binds to the current thread's looper, so the first tick runs from
                    // that thread's queue right after onReceive returns.
                    mHeadsUpAlarmHandler.post(mHeadsUpAlarmTicket);
                } else
                {
                    // Before Android 10 the alarm screen is started directly. NEW_TASK is required
                    // to start an activity from a non-activity context.
                    Intent wakeUpIntent = new Intent(context, WakeUpActivity.class);
                    wakeUpIntent.putExtra("nosnooze", true);
                    wakeUpIntent.putExtra("ringtoneurl", ringtoneurl);
                    wakeUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(wakeUpIntent);
                }

                wakeLock.release();
            }catch(Exception e){}

            }
        }
    }

    /**
     * Posts the bedtime reminder; tapping it opens MainActivity with the reminder id, cycles and
     * wake-up time as extras.
     */
    public void SendNotification(Context context, int notificationid, int cycles, long wakeup)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mNotifyBuilder;
        // From Android 8 a notification needs a channel, so the channel is created if needed and
        // named in the builder; older versions use the channel-less constructor.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TrackingService.CreateNotificationChannelIfNeeded("sleep_calculator_02", context);
            mNotifyBuilder = new NotificationCompat.Builder(context, "sleep_calculator_02");
        }
        else
        mNotifyBuilder = new NotificationCompat.Builder(context);

        final Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.putExtra("wakeup", wakeup);
        resultIntent.putExtra("cycles", cycles);
        resultIntent.putExtra("notificationid", notificationid);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the tap
        // always carries the latest extras. From Android 12 a mutability flag is required.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags = flags | PendingIntent.FLAG_IMMUTABLE;

        final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, flags);

        String text = Localization.Get("NT_GO_TO_BED_NOW", context);
        String title = Localization.Get("NT_TIME_TO_GO_TO_BED", context);
        String wakeupText = Localization.Get("NT_TO_WAKE_UP_AT", context);

        // With a wake-up time, the text is the localized pattern with {TIME} replaced by the short
        // local time, e.g. "7:30 AM"; when wakeup is 0 the generic go-to-bed text stays.
        if(wakeup > 0) text = wakeupText.replace("{TIME}", DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(wakeup)));

        NotificationCompat.Builder notbuilder = mNotifyBuilder
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(R.drawable.notification)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setContentTitle(title);

        // Before Android 8, priority and visibility are set on each notification; from Android 8
        // the channel governs them.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notbuilder = notbuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notbuilder = notbuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        notbuilder = notbuilder.setContentText(text);

        //NOTIFY NEW ITEM
        notificationManager.notify(NOTIFICATION_BEDTIME_ID, notbuilder.build());

    }
}
