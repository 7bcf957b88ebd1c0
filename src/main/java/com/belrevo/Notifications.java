/*
 * Keeps the user's reminders in memory and in a text file, one line per reminder as
 * "id|time|days|cycles|wakeup", and schedules each one with AlarmManager so that it is delivered
 * to NotificationReceiver. Get builds a fresh instance that reads the file, drops one-off
 * reminders more than ten days past and moves past repeating times forward by whole days. Save and
 * delete change the list, then append to or rewrite the file and cancel or reschedule the
 * reminder's alarm. When a repeating time moves forward, its hour of day is kept across daylight
 * saving changes.
 */
package com.belrevo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Notifications {

    /**
     * Filled by LoadNotifications; the other methods read or change this list and then write it
     * back to the file.
     */
    public List<Notification> notifications;
    String folder = "notifications";
    String filename = "list";

    private static Notifications staticself;
    private Context mContext;
    public Notifications(Context context)
    {
        mContext = context;
        VerifyFile();
        LoadNotifications();
    }

    /**
     * Always builds a new instance, so the file is read twice (in the constructor and here) and
     * the list matches the file as it is now.
     */
    public static Notifications Get(Context context){
        staticself = new Notifications(context);
        staticself.mContext = context;
        staticself.LoadNotifications();
        return staticself;
    }

    /**
     * An id of 0 creates a reminder with the next free id, appends one line and schedules it. Any
     * other id must already exist, since GetNotification returns null otherwise; it is updated in
     * place, the whole file is rewritten and its alarm replaced.
     */
    public void SaveNotification(int id, long time, List<Integer> repeat, int cycles, long wakeup)
    {
        if(id == 0)
        {
            Notification not = new Notification();
            not.repeat = repeat;
            not.time = time;
            not.id = GetNextNotificationID();
            not.cycles = cycles;
            not.wakeup = wakeup;
            notifications.add(not);

            AddToFile(not);
            AddAndroidNotification(not);
        }
        else
        {
            Notification not = GetNotification(id);
            not.repeat = repeat;
            not.time = time;
            not.cycles = cycles;
            not.wakeup = wakeup;
            ReSaveToFile();

            RemoveAndroidNotification(id);
            AddAndroidNotification(not);
        }
    }

    public void DeleteNotification(int id)
    {
        // Only the first match found from the end is removed; ids given by GetNextNotificationID
        // do not repeat within the list.
        for(int i = notifications.size()-1; i >= 0; i--)
        {
            Notification notification = notifications.get(i);
            if(notification.id == id) {
                notifications.remove(i);
                break;
            }
        }
        ReSaveToFile();
        RemoveAndroidNotification(id);
    }

    /**
     * The reminder id is the pending intent's request code, so each reminder has its own alarm and
     * RemoveAndroidNotification can cancel it by id.
     */
    void AddAndroidNotification(Notification notif)
    {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        boolean exactset = true;
        // From Android 12 exact alarms need permission; without it the inexact set call below is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) exactset = false;

        long now = System.currentTimeMillis();

        if(notif.repeat.size() > 0)
        {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(notif.time);
            int main_hour = calendar.get(Calendar.HOUR_OF_DAY);

            // Steps whole days until the time is in the future, e.g. 22:00 three days ago becomes
            // 22:00 today, or tomorrow if that has already passed.
            while(notif.time < now)
                notif.time += 24*3600*1000;

            calendar.setTimeInMillis(notif.time);
            int dst_hour = calendar.get(Calendar.HOUR_OF_DAY);

            // Adding fixed 24-hour steps drifts by an hour across a daylight saving change, so the
            // original hour of day is restored; where the drift crossed midnight (main 23 and dst 0,
            // or main 0 and dst 23) that hour is on the day before or after.
            if(dst_hour != main_hour)
            {
                calendar.set(Calendar.HOUR_OF_DAY, main_hour);
                if(main_hour - dst_hour > 10) calendar.add(Calendar.DAY_OF_MONTH, -1);
                if(main_hour - dst_hour < -10) calendar.add(Calendar.DAY_OF_MONTH, 1);
                notif.time = calendar.getTimeInMillis();
            }
        } else if((notif.time + 300000) < now) return;

        Intent intent = new Intent(mContext, NotificationReceiver.class);
        intent.putExtra("notificationid", notif.id);
        intent.putExtra("wakeup", notif.wakeup);
        intent.putExtra("cycles", notif.cycles);

        int flags = PendingIntent.FLAG_CANCEL_CURRENT;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags = flags | PendingIntent.FLAG_IMMUTABLE;

        // setAlarmClock fires exactly and shows the alarm to the user; the same broadcast pending
        // intent is used as both the show intent and the operation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && exactset) {
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, notif.id, intent, flags);
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(notif.time, pendingIntent), pendingIntent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && exactset) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, notif.time, PendingIntent.getBroadcast(mContext, notif.id, intent, flags));
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, notif.time, PendingIntent.getBroadcast(mContext, notif.id, intent, flags));
        }
    }

    /**
     * Intent matching ignores extras, so a bare intent to the same receiver with the same request
     * code matches the scheduled one and lets the alarm be cancelled.
     */
    void RemoveAndroidNotification(int id)
    {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, NotificationReceiver.class);

        int flags = PendingIntent.FLAG_CANCEL_CURRENT;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags = flags | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent alarmIntent;
        try{
            alarmIntent = PendingIntent.getBroadcast(mContext, id,  intent, flags);
            alarmManager.cancel(alarmIntent);
        }
        catch(NullPointerException e){}
    }

    /**
     * Writes the whole in-memory list back by deleting the file and then appending each reminder
     * as a line.
     */
    void ReSaveToFile(){
        DeleteFile();
        for (Notification notification : notifications) {
            AddToFile(notification);
        }
    }

    void AddToFile(Notification notif){
        String text = NotificationToString(notif);

        File file = new File(mContext.getFilesDir() + File.separator + folder + File.separator + filename);

        try
        {

            // Append mode, so each call adds one line; FileOutputStream creates the file if
            // DeleteFile removed it.
            FileOutputStream stream = new FileOutputStream(file, true);
            PrintStream ps = new PrintStream(stream);

            ps.println(text);

            stream.close();
        }
        catch(IOException ex)
        {

        }
    }

    String NotificationToString(Notification notification){

        StringBuilder repeat = new StringBuilder();
        int i = 0;
        for(Integer n: notification.repeat){
            if (i > 0) repeat.append(",");
            repeat.append(n);
            i++;
        }
        // E.g. id 3 with days 1 and 5 gives "3|86400000|1,5|6|0"; an empty day list leaves the
        // middle field empty, as in "3|86400000||6|0".
        return notification.id + "|" + notification.time + "|" + repeat.toString() + "|" + notification.cycles + "|" + notification.wakeup;
    }

    /**
     * Creates the folder and an empty list file when missing, ignoring any failure.
     */
    void VerifyFile(){

        try{
            File directory = new File(mContext.getFilesDir() + File.separator + folder);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File file = new File(mContext.getFilesDir() + File.separator + folder + File.separator + filename);
            if (!file.exists()) {
                file.createNewFile();
            }
        }catch (Exception e){}
    }

    void DeleteFile()
    {
        try{
            VerifyFile();
            File file = new File(mContext.getFilesDir() + File.separator + folder + File.separator + filename);
            if (file.exists()) file.delete();
        }catch (Exception e){}
    }

    void LoadNotifications(){

        BufferedReader reader = null;
        File file = new File(mContext.getFilesDir() + File.separator + folder + File.separator + filename);

        List<Notification> list = new ArrayList<Notification>();

        long now = System.currentTimeMillis();
        int expiredremoved = 0;

        if (file.exists()) {
            try {
                reader = new BufferedReader(
                        new FileReader(file));
                String line;

                while ((line = reader.readLine()) != null) {
                    // A limit of -1 keeps trailing empty fields, so an empty day list still gives
                    // 5 parts; lines with any other count are skipped.
                    String[] parts = line.split("\\|", -1);
                    if (parts.length == 5){
                        Notification not = new Notification();
                        not.id = Integer.parseInt(parts[0]);
                        not.time = Long.parseLong(parts[1]);
                        if(parts[2].length() > 0){
                            String[] days = parts[2].split(",");
                            for(String day: days){
                                not.repeat.add(Integer.parseInt(day));
                            }
                        }
                        not.cycles = Integer.parseInt(parts[3]);
                        not.wakeup = Long.parseLong(parts[4]);

                        // 240 hours is 864,000,000 ms, which still fits in an int.
                        if(not.repeat.size() == 0 && (not.time + 240 * 60 * 60 * 1000) < now) { //EXPIRES 10 DAYS FROM THE TIME NOTIFICATION SHOULD BE FIRED
                            expiredremoved++;
                            continue;
                        }

                        // Unlike AddAndroidNotification, the daylight saving drift here is fixed
                        // by adding or subtracting an hour, not by resetting the hour of day.
                        if(not.repeat.size() > 0 && not.time < now){ //UPDATE REPEATABLE TO TOMORROW
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(not.time);
                            int main_hour = calendar.get(Calendar.HOUR_OF_DAY);
                            while(not.time < now)
                                not.time += 24*3600*1000;

                            calendar.setTimeInMillis(not.time);
                            int dst_hour = calendar.get(Calendar.HOUR_OF_DAY);

                            if(main_hour != dst_hour){

                                int dst_offset = main_hour - dst_hour;
                                // An offset beyond 10 hours means the hour wrapped past midnight,
                                // e.g. main 0 and dst 23 gives -23, treated as +1 hour, and main 23
                                // and dst 0 gives 23, treated as -1 hour.
                                if(dst_offset < -10) dst_offset = 1;
                                if(dst_offset > 10) dst_offset = -1;

                                // E.g. main 22 and dst 21 gives an offset of +1, moving the time
                                // one hour later.
                                not.time += dst_offset * 60 * 60 * 1000;
                            }
                        }
                        list.add(not);
                    }
                }
                // A parse error on any line ends the read, keeping only the reminders parsed
                // before it.
                reader.close();
            } catch (Exception e) {
                Log.i("Notify24", e.getMessage() + "\n\n" + e.toString());
            }
        }
        notifications = list;
        // Rewriting drops the expired lines from disk and also stores the advanced repeat times.
        if(expiredremoved > 0) ReSaveToFile();
    }

    /**
     * One more than the highest id, or 1 for an empty list, so deleting the highest reminder lets
     * its id be given out again.
     */
    Integer GetNextNotificationID(){
        Integer highest = 0;
        for (Notification notification : notifications) {
            if(notification.id > highest) highest = notification.id;
        }
        return highest + 1;
    }

    Notification GetNotification(int id)
    {
        for (Notification notification : notifications) {
            if(notification.id == id) return notification;
        }
        return null;
    }

    /**
     * The system clears alarms on reboot, so every stored reminder is scheduled again; one-off
     * reminders more than five minutes past are skipped by AddAndroidNotification.
     */
    void ResetNotificationsOnReboot()
    {
        for (Notification not : notifications) {
            AddAndroidNotification(not);
        }
    }
}
