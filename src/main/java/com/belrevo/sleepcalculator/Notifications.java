/*
 * Keeps the user's alarms as a list of Notification entries and mirrors them to the text file
 * notifications/list under the app files directory, one pipe-delimited line each. It also
 * registers each entry with AlarmManager. Building an instance creates the file if needed and
 * loads it, dropping one-off entries over ten days old and moving repeating ones to their next
 * future time. SaveNotification and DeleteNotification change the list first, then the file, then
 * the system alarm. Each alarm's PendingIntent uses the entry id as its request code, which is how
 * a later cancel or replacement finds it.
 */
package com.belrevo.sleepcalculator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.belrevo.Notification;
import com.belrevo.NotificationReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Notifications
{

    /**
     * Supplies the files directory for the list file and the AlarmManager service.
     */
    private Context mContext;

    /**
     * In-memory copy of the file. ReSaveToFile writes it back in list order, so every edit must be
     * made here first.
     */
    public List<Notification> notifications;

    private static Notifications staticself;

    public Notifications(Context context)
    {
        mContext = context;
        VerifyFile();

        LoadNotifications();
    }

    /**
     * Builds a fresh instance on every call and stores it in staticself. The file is read in the
     * constructor and again here, and the second read replaces the list.
     */
    public static Notifications Get(Context context)
    {
        staticself = new Notifications(context);
        staticself.mContext = context;
        staticself.LoadNotifications();


        return staticself;
    }


    /**
     * Together these give the path filesDir/notifications/list, which every file method rebuilds.
     */
    String folder = "notifications";
    String filename = "list";

    /**
     * An id of 0 creates a new entry. Any other id must already be in the list, since
     * GetNotification returns null for an unknown one.
     */
    public void SaveNotification(int id, long time, List<Integer> repeat, int cycles, long wakeup)
    {

        if(id == 0)
        {
            Notification n = new Notification();
            n.repeat = repeat;
            n.time = time;
            // One above the largest id in use, so ids 1 and 4 give 5. An id freed by a delete is
            // reused only if it was the largest.
            n.id = GetNextNotificationID();
            n.cycles = cycles;
            n.wakeup = wakeup;
            notifications.add(n);
            // A new entry only needs its line appended, so the whole file is not rewritten.
            AddToFile(n);

            AddAndroidNotification(n);
        }
        else
        {
            Notification n = GetNotification(id);
            n.repeat = repeat;
            n.time = time;
            n.cycles = cycles;
            n.wakeup = wakeup;
            // An edited entry sits mid-file, so the whole list is written out again.
            ReSaveToFile();

            // The old alarm for this id is cancelled before the edited entry is scheduled.
            RemoveAndroidNotification(id);
            AddAndroidNotification(n);
        }
    }

    public void DeleteNotification(int id)
    {
        // Only the first match from the end is removed. The file is rewritten and the alarm
        // cancelled even when no entry matched.
        for(int i = notifications.size() - 1; i >= 0; i--)
        {
            if(notifications.get(i).id == id)
            {
                notifications.remove(i);
                break;
            }
        }

        ReSaveToFile();
        RemoveAndroidNotification(id);
    }

    /**
     * Schedules one entry with AlarmManager. An entry with a non-empty repeat list is moved
     * forward a day at a time until it is in the future; this changes n.time in the list but not
     * in the file, and the repeat values themselves are not read here. A one-off entry more than
     * five minutes past gets no alarm, while one up to five minutes late is still set.
     */
    void AddAndroidNotification(Notification n)
    {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        long currentTime = System.currentTimeMillis();
        if(n.repeat.size() > 0)
        {
            //move repeating notifications forward by days if time is in past
            Calendar myDate = Calendar.getInstance();
            myDate.setTimeInMillis(n.time);
            int hour = myDate.get(Calendar.HOUR_OF_DAY);
            while(n.time < currentTime)
            {
                // Each step is 86,400,000 ms. For example, 07:00 yesterday with now at 06:00 today
                // takes one step, to 07:00 today.
                n.time += 24*60*60*1000; //try next day
            }
            myDate.setTimeInMillis(n.time);
            int hour2 = myDate.get(Calendar.HOUR_OF_DAY);
            // Adding fixed 24-hour steps drifts by an hour across a daylight saving change, so the
            // original hour of day is restored. Where the hour wrapped past midnight (23 versus 0)
            // that hour lies on the neighbouring day.
            if(hour2 != hour)
            {
                myDate.set(Calendar.HOUR_OF_DAY, hour);
                // With hour 0 and hour2 23, hour - hour2 is -23, so after setting hour 0 the date
                // moves one day on.
                if(hour - hour2 > 10) myDate.add(Calendar.DATE, -1);
                if(hour - hour2 < -10) myDate.add(Calendar.DATE, 1);
                n.time = myDate.getTimeInMillis();
            }
        }
        else
        {

            if(n.time + (5*60*1000) < currentTime) //5 min
            {
                //is 5 min in the past, don't set an alarm
                return;
            }
        }


        // The entry's id, wakeup and cycles travel as extras to NotificationReceiver.
        Intent intent = new Intent(mContext, NotificationReceiver.class);
        intent.putExtra("notificationid", n.id);
        intent.putExtra("wakeup", n.wakeup);
        intent.putExtra("cycles", n.cycles);

        PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Request code n.id keeps the alarms of different entries apart. FLAG_CANCEL_CURRENT
            // replaces a PendingIntent left from an earlier schedule of the same id, and
            // FLAG_IMMUTABLE is added from Android S on, where a mutability flag is required.
            pendingIntent = PendingIntent.getBroadcast(mContext, n.id, intent, PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_IMMUTABLE));
            // Lollipop and later use setAlarmClock, KitKat uses setExact and older versions use
            // set, all at the wall-clock time n.time.
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(n.time, pendingIntent), pendingIntent);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            pendingIntent = PendingIntent.getBroadcast(mContext, n.id, intent, PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_IMMUTABLE));
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, n.time, pendingIntent);
        }
        else
        {
            pendingIntent = PendingIntent.getBroadcast(mContext, n.id, intent, PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_IMMUTABLE));
            alarmManager.set(AlarmManager.RTC_WAKEUP, n.time, pendingIntent);
        }

    }
    /**
     * Rebuilds a PendingIntent that matches the scheduled one (same receiver class and request
     * code; extras play no part in matching) and passes it to AlarmManager.cancel. A
     * NullPointerException is swallowed.
     */
    void RemoveAndroidNotification(int id)
    {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, NotificationReceiver.class);
        try {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_IMMUTABLE));
            alarmManager.cancel(pendingIntent);
        }
        catch (NullPointerException ex)
        {

        }
    }

    void ReSaveToFile()
    {
        // DeleteFile calls VerifyFile before deleting, so the folder remains and the first
        // AddToFile recreates the file through append mode.
        DeleteFile();
        for (Notification n:notifications)
        {
            AddToFile(n);
        }
    }
    void AddToFile(Notification n)
    {
        String text = NotificationToString(n);
        try
        {

            File myFile = new File(mContext.getFilesDir() + File.separator + folder + File.separator + filename);
            // Opened in append mode, so each call adds one line after the existing ones. IO errors
            // are swallowed and that line is lost.
            FileOutputStream fOut = new FileOutputStream(myFile, true);
            PrintStream myOutWriter = new PrintStream(fOut);
            myOutWriter.println(text);
            fOut.close();
        }
        catch (IOException e)
        {
        }
    }
    /**
     * Produces id|time|repeat|cycles|wakeup, with repeat comma-joined. Id 3, time 1000, repeat
     * [1,5], cycles 6 and wakeup 2000 give 3|1000|1,5|6|2000, and an empty repeat leaves the
     * middle field empty.
     */
    String NotificationToString(Notification n)
    {
        StringBuilder repeat = new StringBuilder();
        int i = 0;
        for(int r : n.repeat)
        {
            if(i > 0)
                repeat.append(",");
            repeat.append(r);
            i++;
        }
        return n.id + "|" + n.time + "|" + repeat.toString() + "|" + n.cycles + "|" + n.wakeup;
    }


    /**
     * Creates the folder and an empty list file when they are absent; any exception is swallowed.
     */
    void VerifyFile()
    {
        try
        {
            File directory = new File(mContext.getFilesDir() + File.separator + folder);
            if(!directory.exists())
            {
                directory.mkdirs();
            }
            File myFile = new File(mContext.getFilesDir() + File.separator + folder + File.separator + filename);
            if(!myFile.exists())
            {
                myFile.createNewFile();
            }
        }
        catch (Exception e)
        {

        }
    }
    void DeleteFile()
    {
        try
        {
            VerifyFile();
            File myFile = new File(mContext.getFilesDir() + File.separator + folder + File.separator + filename);
            if (myFile.exists())
            {
                myFile.delete();
            }
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Reads the list file line by line into a new list. A parse error is caught outside the loop,
     * so reading stops at the bad line and the entries read before it are kept. When any expired
     * entry was dropped, the file is rewritten from the loaded list, which then also stores the
     * moved repeating times.
     */
    void LoadNotifications()
    {
        File myFile = new File(mContext.getFilesDir() + File.separator + folder + File.separator + filename);
        List<Notification> temp = new ArrayList<Notification>();
        int expiredremoved = 0;
        if (myFile.exists())
        {
            try {
                BufferedReader myReader = new BufferedReader(new FileReader(myFile));
                String line;
                long currentTime = System.currentTimeMillis();
                while ((line = myReader.readLine()) != null)
                {
                    // Limit -1 keeps empty fields, so a line with no repeat still splits into five
                    // parts. Lines with any other count are skipped.
                    String[] parts = line.split("\\|",-1 );

                    if(parts.length == 5)
                    {
                        Notification n = new Notification();
                        n.id = Integer.parseInt(parts[0]);
                        n.time = Long.parseLong(parts[1]);
                        if(parts[2].length()>0) {
                            String[] repeats = parts[2].split(",");
                            for (String r : repeats) {
                                n.repeat.add(Integer.parseInt(r));
                            }
                        }
                        n.cycles = Integer.parseInt(parts[3]);
                        n.wakeup = Long.parseLong(parts[4]);

                        // Ten days is 864,000,000 ms, which still fits in an int.
                        if(n.repeat.size() == 0 && n.time + (10*24*60*60*1000) < currentTime) //10 days
                        {
                            //is 10 days in past don't add
                            expiredremoved++;
                            continue;
                        }
                        // Uses the same daily stepping as AddAndroidNotification, but the daylight
                        // saving correction shifts by the hour difference. An hour of 7 that lands
                        // on hour2 8 gives diff -1 and moves back one hour.
                        if(n.repeat.size()>0 && n.time < currentTime)
                        {
                            Calendar myCalendar = Calendar.getInstance();
                            myCalendar.setTimeInMillis(n.time);
                            int hour = myCalendar.get(Calendar.HOUR_OF_DAY);
                            while(n.time < currentTime) {
                                n.time += 24*60*60*1000;
                            }
                            myCalendar.setTimeInMillis(n.time);
                            int hour2 = myCalendar.get(Calendar.HOUR_OF_DAY);

                            //DST Change check
                            if(hour2 != hour)
                            {
                                int diff = hour - hour2;

                                // A diff beyond 10 hours means the hour wrapped past midnight:
                                // hour 0 and hour2 23 gives -23, which is one hour forward, and
                                // hour 23 and hour2 0 gives 23, which is one hour back.
                                if(diff < -10) diff = 1;
                                if(diff > 10) diff = -1;

                                n.time = n.time + (diff * 60 * 60 * 1000);
                            }
                        }

                        temp.add(n);
                    }

                }
                myReader.close();
            }
            catch (Exception e)
            {
                Log.i("Notify24", e.getMessage() + "\n\n" + e.toString());
            }
        }

        // An absent file yields an empty list.
        notifications = temp;
        if(expiredremoved > 0)
        {
            ReSaveToFile();
        }
    }
    /**
     * Returns 1 for an empty list.
     */
    Integer GetNextNotificationID()
    {
        Integer max = 0;
        for (Notification n:notifications)
        {
            if(n.id > max) max = n.id;
        }
        return max + 1;
    }
    Notification GetNotification(int notification_id)
    {
        for (Notification n:notifications)
        {
            if(n.id == notification_id) return n;
        }
        return null;
    }

    /**
     * Rescheduling goes through AddAndroidNotification, so one-off entries more than five minutes
     * past are skipped and repeating ones move forward.
     */
    void ResetNotificationsOnReboot()
    {
        for (Notification n:notifications)
        {
            AddAndroidNotification(n);
        }
    }


}
