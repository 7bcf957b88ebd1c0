/*
 * Runs a foreground service that records one night of sleep from the accelerometer and, when
 * enabled, the microphone, and rings a wake-up alarm. onStartCommand takes its settings from the
 * start intent or, on a restart without them, from a persisted status line; it then registers
 * receivers, posts the tracking notification, schedules a backup alarm and starts recording. Audio
 * frames of 30 ms, either real or all zero, pass through ProcessBuffer. ProcessBuffer groups 100
 * frames into 3-second blocks, writes three track lines per block, saves noisy clips and decides
 * on the smart alarm and the automatic stop. Sensor readings feed movement values into the shared
 * Control object and ring the alarm once its time has passed. StopTracking clears mShouldContinue,
 * which makes the recording loop or timer call AfterStop to finish the file and stop the service.
 */
package com.belrevo.sleepcalculator;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrevo.IsSpeechResult;
import com.belrevo.JNIAPI;
import com.belrevo.MainActivity;
import com.belrevo.NotificationReceiver;
import com.belrevo.WakeUpActivity;
import com.bugsnag.android.Bugsnag;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One instance holds all per-session state, which is read and written from several threads: the
 * sensor callbacks, the recording thread or 30 ms timer, and short-lived writer threads.
 */
public class TrackingService extends Service implements SensorEventListener {

    /**
     * The same id is used by startForeground, UpdatePermanentNotification and
     * RemovePermanentNotification, so all three act on one tracking notification.
     */
    int PERMANENT_NOTIFICATION_ID = 1;
    final Control control = new Control();
    /**
     * Points to this service from inside anonymous classes and threads, where this would mean the
     * inner object.
     */
    TrackingService self;
    JNIAPI api;
    /**
     * Folder under the files directory that holds one marker file per scheduled backup alarm,
     * named by the session start time in milliseconds.
     */
    public static String ALARM_FOLDER = "alarms";
    /**
     * CreateNotificationChannelIfNeeded switches on these exact strings to choose each channel's
     * name, importance and extras.
     */
    public static final String NOTIFICATION_CHANNEL_TRACKING = "sleep_calculator_01";
    public static final String NOTIFICATION_CHANNEL_REMINDERS = "sleep_calculator_02";
    public static final String NOTIFICATION_CHANNEL_ALARMS = "sleep_calculator_03";
    /**
     * Dim screen lock, taken only when the start intent asks for screen_on; StopTracking releases
     * it and sets it to null.
     */
    PowerManager.WakeLock mWakeLock2 = null;
    /**
     * Partial CPU lock, taken in recordAudio and released in AfterStop through CPUWakeLock.
     */
    PowerManager.WakeLock mWakeLock3 = null;

    /**
     * Minimum gap in nanoseconds between flatness checks in onSensorChanged: 1,000,000,000 ns is 1
     * s, raised to 3 s while the phone lies flat.
     */
    private long flatUpdateEach = 1000000000;

    /**
     * Wall-clock time in ms at which onSensorChanged rings the alarm; 0 means no alarm is pending.
     * Snooze and the smart alarm move it forward.
     */
    private long alarmTime = 0;

    /**
     * Static, so it outlives the ShowAlarm call. The stop, snooze and tracking-stop paths set it
     * false, which ends the repeating heads-up notification at its next tick.
     */
    public static boolean mHeadsUpAlarmContinue = false;
    public static int mHeadsUpAlarmCount = 0;
    private Handler mHeadsUpAlarmHandler;
    private Runnable mHeadsUpAlarmTicket;


    /**
     * Refreshed only at the end of each 3-second block in ProcessBuffer, so the smart-alarm data
     * check that reads it can lag by up to 3 s.
     */
    private long currentMs = System.currentTimeMillis();

    /**
     * Set by ShowAlarm and cleared by InitRecordData; while it is set, neither smart-alarm path
     * moves alarmTime again.
     */
    private boolean alarmKickedIn = false;

    /**
     * Time of the last background shake check. It starts at 0, so the first check inside the smart
     * window runs at once.
     */
    private long lastSmartAlarmCheck = 0;

    private boolean smartAlarmKickedIn = false;

    int SAMPLE_RATE_8K;
    int SAMPLE_RATE_16K;
    /**
     * Rate that is actually recorded: 16 kHz unless the minimum-buffer query fails, and 8 kHz in
     * the sensor-only mode.
     */
    int effectiveSampleRate;
    /**
     * Frame length in samples for 30 ms: 8000 × 30 / 1000 = 240, or 480 at 16 kHz.
     */
    int sampleSize;
    /**
     * Per-frame speech flags for one 3-second block; InitRecordData sizes it to 100 frames.
     */
    byte speechBuffer[];
    /**
     * Counts reads that came back all zero; when it reaches MaxMicFailedCount (500), the track
     * file is flagged once.
     */
    int MicFailedCount;
    int MaxMicFailedCount;
    short audioBuffer[];
    int numberOfShort;
    /**
     * Per-frame loudness sums when mTrackingMethod is 1, otherwise zeros; it runs in step with
     * speechBuffer.
     */
    long speechBufferSum[];
    /**
     * A byte index is enough only because the block holds 100 frames; speechBuffer must stay at
     * most 127 entries long.
     */
    byte speechBufferPos;
    /**
     * Completed 3-second blocks in this session; ProcessBuffer derives the save interval from it.
     */
    int total3secbuffers;
    SnoringBuffer snoringBuffer;
    RecordBuffer recordBuffer;

    private SmartAlarmHelper2 smartAlarmHelper;

    private void LogToTemp(String logline) {
    }

    private float minShake = 0;
    private boolean mScreenOn = true;
    private boolean mTrackNoise = true;
    /**
     * Hours after the start at which ProcessBuffer stops tracking by itself, applied only while no
     * alarm is pending.
     */
    private int mStopHours = 10;
    /**
     * Snooze length in minutes, used by AlarmSnooze.
     */
    private int mSnoozeTime = 9;
    /**
     * 0 records accelerometer movement per line; any other value makes the microphone run and
     * records loudness, and only 1 enables the loudness sums and the smart-alarm helper.
     */
    private int mTrackingMethod = 0;
    /**
     * Minutes before alarmTime during which the smart alarm may ring early; 0 turns it off.
     */
    private int mSmartAlarmWindow = 0;
    private String mSelectedTags = "";
    private String mRingtoneUrl = "";
    /**
     * Passed to api.isSpeech; values outside 0–3 are reset to 0 where settings are read.
     */
    private int mNoiseMode = 0;

    SensorManager sensorManager;
    /**
     * Loop flag for the recording thread or timer. StopTracking clears it, and that is what leads
     * to AfterStop.
     */
    boolean mShouldContinue;

    private long startTimeMs = 0;
    /**
     * Session start in seconds. It names the tracking file session and serves as the request code
     * of the backup alarm.
     */
    private int startTimeSec = 0;

    TrackingFile trackingFile = null;

    BroadcastReceiver receiverStopTracking;
    BroadcastReceiver receiverAlarmStop;
    BroadcastReceiver receiverHeadsUpAlarmStop;
    BroadcastReceiver receiverAlarmSnooze;
    BroadcastReceiver receiverScreenOnOff;
    /**
     * While true, audio frames are zeroed and each block's loudness values are written as -1.
     */
    boolean mAlarmShowing = false;
    BroadcastReceiver receiverSleepSoundStatus;
    /**
     * Updated by the SLEEP_SOUND_STATUS broadcast; while true, audio frames are zeroed.
     */
    boolean mSleepSoundPlaying = false;

    BroadcastReceiver receiverAirplaneMode;
    BroadcastReceiver receiverPlugged;
    /**
     * These three flags are what emitOnMode reports; each receiver or check emits only when its
     * own flag changes.
     */
    private boolean is_airplane_mode = false;
    private boolean is_plugged = false;
    private boolean is_flat = false;

    /**
     * Last accepted accelerometer reading. The values start at 0, which is why the first movement
     * value is forced to 0.
     */
    private float last_x = 0.0f;
    private float last_y = 0.0f;
    private float last_z = 0.0f;
    /**
     * Latest movement value. It is shake-based for method 0 and loudness-based for method 1, and
     * is re-sent when the screen turns on.
     */
    private float last_diff = 0.0f;

    /**
     * Track lines not yet written. The first line is the header "tags:method:0" and each later
     * line is "flag|value". pendingTrackDataCount counts blocks, with three lines each.
     */
    StringBuilder pendingTrackData;
    int pendingTrackDataCount;

    private boolean sensorFirstTime = true;

    /**
     * Sets up only values needed before any start command. InitRecordData later replaces
     * smartAlarmHelper with one bound to the session start time.
     */
    @Override
    public void onCreate() {
        api = new JNIAPI();

        self = this;

        SAMPLE_RATE_8K = 8000;
        SAMPLE_RATE_16K = 16000;
        effectiveSampleRate = SAMPLE_RATE_16K;
        sampleSize = 8000 * 30 / 1000; //8 kHz, 30ms sample
        smartAlarmHelper = new SmartAlarmHelper2(8000, 60, NativeTasks.Debug, 0, NativeTasks.ReactContext);
        MaxMicFailedCount = 500;
    }

    /**
     * Looks up a channel by id and creates it only when it is absent, with a name and importance
     * chosen by id. An unknown id gets "Sleep Calculator" at default importance and no extras. An
     * existing channel is returned as is, so none of the settings below are reapplied to it.
     */
    static NotificationChannel CreateNotificationChannelIfNeeded(String channelId, Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
        if (notificationChannel == null) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelName = "Sleep Calculator";
            switch (channelId) {
                case NOTIFICATION_CHANNEL_TRACKING:
                    channelName = "Sleep Tracking";
                    // Low importance keeps the ongoing tracking notice silent.
                    importance = NotificationManager.IMPORTANCE_LOW;
                    break;
                case NOTIFICATION_CHANNEL_REMINDERS:
                    channelName = "Bedtime Reminders";
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    break;
                case NOTIFICATION_CHANNEL_ALARMS:
                    channelName = "Wake Up Alarms";
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    break;
            }

            notificationChannel = new NotificationChannel(channelId, channelName, importance);

            switch (channelId) {
                case NOTIFICATION_CHANNEL_TRACKING:
                    notificationChannel.setDescription("Sleep Tracking service notification");
                    break;
                case NOTIFICATION_CHANNEL_REMINDERS:
                    notificationChannel.setDescription("Time to go to bed reminders");
                    notificationChannel.enableLights(true);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationChannel.setShowBadge(false);
                    break;
                case NOTIFICATION_CHANNEL_ALARMS:
                    notificationChannel.setDescription("Sleep Tracker wake up alarms");
                    notificationChannel.enableLights(true);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationChannel.setShowBadge(false);
                    // The alarm channel may bypass Do Not Disturb and plays the app's raw alarm
                    // resource with alarm usage, so the channel sound follows the alarm volume.
                    notificationChannel.setBypassDnd(true);

                    notificationChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm),
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .build());
                    break;
            }
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return notificationChannel;
    }

    /**
     * withStopAction controls whether the STOP action is attached. The "processing" update after
     * stopping leaves it out.
     */
    Notification GetPermanentNotification(String msg, boolean withStopAction) {
        // Tapping the notification opens MainActivity through request code 24. FLAG_CANCEL_CURRENT
        // replaces any earlier pending intent with that code, so its extras are current.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("notificationid", -24);
        PendingIntent mainActivityPendingIntent = null;
        Intent NIntent = null;
        PendingIntent notificationPendingIntent = null;
        // From API 31 every pending intent must state its mutability, so FLAG_IMMUTABLE is added
        // only there.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            mainActivityPendingIntent = PendingIntent.getActivity(this, 24, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            mainActivityPendingIntent = PendingIntent.getActivity(this, 24, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // STOP is a broadcast to NotificationReceiver with request code 25 and action "STOP". The
        // heads-up stop also uses code 25 but with action "stop", and because the action takes
        // part in matching, the two pending intents stay distinct.
        NIntent = new Intent(this, NotificationReceiver.class);

        NIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NIntent.setAction("STOP");
        NIntent.putExtra("notificationid", -25);

        if (android.os.Build.VERSION.SDK_INT >= 31) {
            notificationPendingIntent = PendingIntent.getBroadcast(this, 25, NIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            notificationPendingIntent = PendingIntent.getBroadcast(this, 25, NIntent, 0);
        }

        String notificationTitle = "Sleep Calculator";
        Notification.Builder builder = null;
        NotificationCompat.Builder builder_compat = null;
        NotificationCompat.Action action = null;
        Notification.Action.Builder action_builder = null;
        // On API 26 and later, the platform builder is bound to the tracking channel, which is
        // created here if needed. Earlier versions have no channels and use the compat builder
        // with low priority instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Icon icon = Icon.createWithResource(this, R.drawable.notification_stop);
            action_builder = new Notification.Action.Builder(icon, "STOP", notificationPendingIntent);

            String notificationChannelIdTracking = CreateNotificationChannelIfNeeded(NOTIFICATION_CHANNEL_TRACKING, getApplicationContext()).getId();
            builder = new Notification.Builder(this, notificationChannelIdTracking)
                    .setContentTitle(notificationTitle)
                    .setSmallIcon(R.drawable.notification)
                    .setContentText(msg)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(mainActivityPendingIntent);
        } else {
            action = new NotificationCompat.Action.Builder(R.drawable.notification_stop, "STOP", notificationPendingIntent).build();
            builder_compat = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_TRACKING)
                    .setContentTitle(notificationTitle)
                    .setContentText(msg)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.notification)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentIntent(mainActivityPendingIntent);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (withStopAction)
                builder.addAction(action_builder.build());
            return builder.build();
        } else {
            if (withStopAction)
                builder_compat.addAction(action);
            return builder_compat.build();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs for each start. Settings come either from the intent extras or from the status line
     * saved by an earlier start, then receivers, the foreground notification, the backup alarm and
     * recording are set up in that order.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On a restart this value is replaced by the persisted start time further down.
        startTimeMs = System.currentTimeMillis();

        // These fields are static and may hold state from an earlier session, so they are reset
        // here.
        mHeadsUpAlarmContinue = false;
        mHeadsUpAlarmCount = 0;

        boolean keepScreenOn;
        // A start from the app carries its settings as extras. A restart by the system after
        // START_STICKY arrives with a null intent, or without these extras, and takes the restore
        // branch instead.
        if (intent != null && intent.hasExtra("track_noise")) {
            api.resetVad();
            keepScreenOn = intent.getBooleanExtra("screen_on", false);
            mTrackNoise = intent.getBooleanExtra("track_noise", false);
            mStopHours = intent.getIntExtra("stop_hours", 10);
            mSnoozeTime = intent.getIntExtra("snooze_time", 9);
            mTrackingMethod = intent.getIntExtra("tracking_method", 0);
            mSmartAlarmWindow = intent.getIntExtra("smart_alarm_window", 0);
            mSelectedTags = intent.getStringExtra("selected_tags");
            mRingtoneUrl = intent.getStringExtra("ringtone_url");
            mNoiseMode = intent.getIntExtra("noise_mode", 0);
            if (mNoiseMode < 0 || mNoiseMode > 3)
                mNoiseMode = 0;

            // The -1 defaults mean no alarm. alarmTime then keeps its field value, 0 on a fresh
            // instance, so SetupSecondaryAlarm does nothing and the stop-hours rule applies.
            int alarm_hour = intent.getIntExtra("alarm_hour", -1);
            int alarm_minute = intent.getIntExtra("alarm_minute", -1);
            if (alarm_hour >= 0 && alarm_minute >= 0) {
                Calendar alarm = Calendar.getInstance();
                alarm.set(Calendar.HOUR_OF_DAY, alarm_hour);
                alarm.set(Calendar.MINUTE, alarm_minute);
                alarm.set(Calendar.SECOND, 0);
                // Only hour, minute and second are replaced in the current local time, so its
                // milliseconds remain. Example: at 23:10 with alarm 07:00, the first value is
                // 07:00 today, which has passed, so the loop adds one day.
                alarmTime = alarm.getTimeInMillis();
                // Rolls a time that is already past forward by whole days until it lies in the
                // future. If a daylight-saving change moves the hour, the hour is set again so the
                // alarm still rings at the chosen clock time; where the hour wrapped past midnight
                // (23 versus 0) that hour lies on the neighbouring day.
                while (alarmTime < System.currentTimeMillis()) {
                    alarmTime += 24 * 60 * 60 * 1000;
                    alarm.setTimeInMillis(alarmTime);
                    int hour = alarm.get(Calendar.HOUR_OF_DAY);
                    if (hour != alarm_hour) {
                        alarm.set(Calendar.HOUR_OF_DAY, alarm_hour);
                        // Example: alarm_hour 0 while the rolled time reads 23. Then 0 − 23 = −23
                        // < −10, and setting hour 0 alone would go back 23 hours to the start of
                        // that day, so one day is added.
                        if (alarm_hour - hour > 10) alarm.add(Calendar.DATE, -1);
                        if (alarm_hour - hour < -10) alarm.add(Calendar.DATE, 1);
                        alarmTime = alarm.getTimeInMillis();
                    }
                }
            }

            // Saved as one line of ten pipe-separated fields in a fixed order: noise flag, alarm
            // ms, screen flag, start ms, stop hours, noise mode, smart window, ringtone URL,
            // method, snooze minutes. The restore branch reads them by the same indices, so the
            // order must change on both sides, and the URL must not contain "|".
            String persistSettings = "";
            persistSettings += mTrackNoise ? "1" : "0";
            persistSettings += "|" + alarmTime;
            persistSettings += "|" + (keepScreenOn ? "1" : "0");
            persistSettings += "|" + startTimeMs;
            persistSettings += "|" + mStopHours;
            persistSettings += "|" + mNoiseMode;
            persistSettings += "|" + mSmartAlarmWindow;
            persistSettings += "|" + mRingtoneUrl;
            persistSettings += "|" + mTrackingMethod;
            persistSettings += "|" + mSnoozeTime;
            saveServiceStatus(persistSettings);

            // Must run after startTimeMs is final, because it derives startTimeSec and the
            // TrackingFile from it.
            afterStartTimeInit();

        } else {
            // After a restart the screen state is unknown, so it is treated as off; onShake events
            // and flatness checks wait for the next screen broadcast.
            mScreenOn = false;
            String persistSettings = loadServiceStatus();
            String[] persistsettings_array = persistSettings.split("\\|");
            // A missing or empty status file makes loadServiceStatus return "". Splitting that
            // gives one empty field, so this branch is skipped: the defaults stay and the session
            // start becomes the restart time.
            if (persistsettings_array.length >= 9) {
                mTrackNoise = persistsettings_array[0].equals("1");
                alarmTime = Long.parseLong(persistsettings_array[1]);
                keepScreenOn = persistsettings_array[2].equals("1");
                startTimeMs = Long.parseLong(persistsettings_array[3]);
                mStopHours = Integer.parseInt(persistsettings_array[4]);
                mNoiseMode = Integer.parseInt(persistsettings_array[5]);
                mSmartAlarmWindow = Integer.parseInt(persistsettings_array[6]);
                mRingtoneUrl = persistsettings_array[7];
                mTrackingMethod = Integer.parseInt(persistsettings_array[8]);
                mSnoozeTime = Integer.parseInt(persistsettings_array[9]);
                if (mNoiseMode < 0 || mNoiseMode > 3)
                    mNoiseMode = 0;
            } else {
                keepScreenOn = false;
            }

            // Runs after the persisted startTimeMs is restored, so the TrackingFile refers to the
            // same session as before the restart.
            afterStartTimeInit();

            // The returned count of records added for the gap is appended to data/interruptions as
            // a line of the form "seconds count".
            int interruptions = trackingFile.AppendEmptyRecords(self.getApplicationContext());

            //save interruption
            File interruptionsFile = new File(self.getApplicationContext().getFilesDir() + File.separator + "data" + File.separator + "interruptions");
            String timestamp = (System.currentTimeMillis() / 1000) + " ";
            String results = timestamp + interruptions + "\n";
            saveInternal(interruptionsFile, results, true);
        }


        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Handles the STOP_TRACKING local broadcast. It ends the heads-up loop and cancels
        // notification 125, the id the heads-up alarm posts under. Whether onStop reaches the JS
        // side comes from the emitOnStop extra, default false.
        receiverStopTracking = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mHeadsUpAlarmContinue = false;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                try {
                    notificationManager.cancel(125);
                } catch (Exception e) {
                }
                boolean emitOnStop = false;
                if (intent.hasExtra("emitOnStop")) {
                    emitOnStop = intent.getBooleanExtra("emitOnStop", false);
                }
                StopTracking(emitOnStop);
            }
        };
        localBroadcastManager.registerReceiver(receiverStopTracking, new IntentFilter("STOP_TRACKING"));

        // Handles ALARM_STOP. Clearing mAlarmShowing stops the zeroing of audio frames, and onStop
        // is always emitted.
        receiverAlarmStop = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mHeadsUpAlarmContinue = false;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                try {
                    notificationManager.cancel(125);
                } catch (Exception e) {
                }
                mAlarmShowing = false;
                StopTracking(true);
            }
        };
        localBroadcastManager.registerReceiver(receiverAlarmStop, new IntentFilter("ALARM_STOP"));

        receiverAlarmSnooze = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AlarmSnooze(context);
            }
        };
        localBroadcastManager.registerReceiver(receiverAlarmSnooze, new IntentFilter("ALARM_SNOOZE"));

        receiverSleepSoundStatus = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mSleepSoundPlaying = intent.getBooleanExtra("playing", false);
            }
        };
        localBroadcastManager.registerReceiver(receiverSleepSoundStatus, new IntentFilter("SLEEP_SOUND_STATUS"));

        // The notification carries the STOP action and becomes the foreground notification under
        // PERMANENT_NOTIFICATION_ID.
        Notification notification = GetPermanentNotification("Sleep Calculator is tracking sleep", true);
        startForeground(PERMANENT_NOTIFICATION_ID, notification);

        // listen to the accelerometer
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        if (minShake == 0)
            minShake = 1000;

        // Must be true before recordAudio starts the loop or timer, which exits as soon as it
        // reads false.
        mShouldContinue = true;

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Handles screen on and off. Turning on re-sends last_diff so the UI gets a current value
        // at once. Any other action, or an exception, just flips the flag.
        receiverScreenOnOff = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    if (action != null && (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_SCREEN_OFF))) {
                        mScreenOn = intent.getAction().equals(Intent.ACTION_SCREEN_ON);
                        if (mScreenOn)
                            SendOnShake(last_diff);
                    } else {
                        mScreenOn = !mScreenOn;
                    }
                } catch (Exception e) {
                    mScreenOn = !mScreenOn;
                }
                Log.i("sc24", "receiverScreenOnOff: " + mScreenOn);
            }
        };

        registerReceiver(receiverScreenOnOff, filter);

        // The initial state is read directly, and the receiver emits only on a change.
        is_airplane_mode = isAirplaneMode();
        receiverAirplaneMode = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean is_airplane_mode_now = isAirplaneMode();
                if (is_airplane_mode != is_airplane_mode_now) {
                    is_airplane_mode = is_airplane_mode_now;
                    emitOnMode();
                }
            }
        };
        registerReceiver(receiverAirplaneMode, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

        receiverPlugged = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean is_plugged_now = isPlugged(plugged);
                if (is_plugged != is_plugged_now) {
                    is_plugged = is_plugged_now;
                    emitOnMode();
                }
            }
        };
        // ACTION_BATTERY_CHANGED is sticky, so registering returns its last intent and the plug
        // state is known at once. emitOnMode then reports all three flags together.
        Intent batteryStatus = registerReceiver(receiverPlugged, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryPlugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        is_plugged = isPlugged(batteryPlugged);
        emitOnMode();


        // The dim screen lock is taken only when asked for; StopTracking releases it.
        if (keepScreenOn) {
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakeLock2 = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "sleepcalculator:sleeprecording2");
                if (mWakeLock2 != null)
                    mWakeLock2.acquire();
            } catch (NullPointerException ignored) {
            }
        }

        // Scheduled after alarmTime and startTimeMs are final, since both go into the backup
        // alarm.
        SetupSecondaryAlarm();

        pendingTrackData = new StringBuilder();
        // InitRecordData keeps a non-null builder, so this header line stays first in the pending
        // data.
        pendingTrackData.append(mSelectedTags + ":" + mTrackingMethod + ":0\n");

        // Started last, because the recording thread or timer reads all the state set above.
        recordAudio();

        // START_STICKY makes the system recreate the service after it is killed and call this
        // again with a null intent, which leads to the restore branch.
        return START_STICKY;
    }

    /**
     * Stops the heads-up loop, cancels notification 125 and moves alarmTime forward;
     * onSensorChanged rings again on the first reading past it. Example: mSnoozeTime 9 gives 9 ×
     * 60 × 1000 = 540,000 ms. The toast text is picked by languageFromSettings.
     */
    void AlarmSnooze(Context context) {
        mHeadsUpAlarmContinue = false;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.cancel(125);
        } catch (Exception e) {
        }
        mAlarmShowing = false;
        alarmTime = System.currentTimeMillis() + mSnoozeTime * 60 * 1000;
        String message = "Snoozed for 9 minutes";
        try {
            if (NativeTasks.languageFromSettings() == 1)
                message = "Отложено на 9 минут";
        } catch (Exception ignored) {
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the tracking notification, under the same id, with a "processing" text and no STOP
     * action while the file is being finished.
     */
    void UpdatePermanentNotification() {
        Notification notification = GetPermanentNotification("Processing sleep data..", false);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            mNotificationManager.notify(PERMANENT_NOTIFICATION_ID, notification);
        } catch (Exception e) {
        }
    }

    void RemovePermanentNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.cancel(PERMANENT_NOTIFICATION_ID);
        } catch (Exception e) {
        }
    }

    /**
     * Called once mShouldContinue is false, either from the recording thread or timer task, or
     * directly when the recorder fails to start. Its order matters: FinishTracking writes the
     * remaining pending lines, the status file is removed so a later restart does not resume, and
     * the JS side gets result -2 with the file's existence before the service stops and its locks
     * and notification go.
     */
    void AfterStop() {

        UpdatePermanentNotification();
        boolean fileexists = trackingFile.FinishTracking(getApplicationContext(), pendingTrackData.toString());

        removeServiceStatusFile();

        sensorManager.unregisterListener(self);

        emitRecordAudio(-2, fileexists);
        stopSelf();

        CPUWakeLock(false);

        api.resetVad();

        stopLoopPlayer();
        RemovePermanentNotification();
    }

    /**
     * Exceptions are swallowed so a failure here does not skip the notification removal that
     * follows.
     */
    void stopLoopPlayer() {
        try {
            NativeTasks.StopSleepSound();
        } catch (Exception e) {
        }
    }

    /**
     * Can be called from receivers, from ProcessBuffer on the recording thread, or when recorder
     * setup fails. It does not finish the file itself: clearing mShouldContinue makes the loop or
     * timer end and call AfterStop. Each unregister has its own try, so a receiver that is already
     * gone or never registered does not block the rest.
     */
    void StopTracking(boolean emitOnStop) {

        if (mWakeLock2 != null) {
            mWakeLock2.release();
            mWakeLock2 = null;
        }

        mShouldContinue = false;

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(self);
        try {
            localBroadcastManager.unregisterReceiver(receiverStopTracking);
        } catch (Exception e) {
        }
        try {
            localBroadcastManager.unregisterReceiver(receiverAlarmStop);
        } catch (Exception e) {
        }
        try {
            localBroadcastManager.unregisterReceiver(receiverAlarmSnooze);
        } catch (Exception e) {
        }
        try {
            localBroadcastManager.unregisterReceiver(receiverHeadsUpAlarmStop);
        } catch (Exception e) {
        }
        try {
            self.unregisterReceiver(receiverAirplaneMode);
        } catch (Exception e) {
        }
        try {
            self.unregisterReceiver(receiverPlugged);
        } catch (Exception e) {
        }
        try {
            self.unregisterReceiver(receiverScreenOnOff);
        } catch (Exception e) {
        }

        // Cancels the backup alarm so it does not ring after a manual or automatic stop.
        RemoveSecondaryAlarm();

        if (emitOnStop)
            NativeTasks.emitJSEvent("onStop", Arguments.createMap());
    }

    private void afterStartTimeInit() {
        // Truncates to whole seconds; for example, 1,234,567 ms becomes 1234.
        startTimeSec = (int) (startTimeMs / 1000);
        trackingFile = new TrackingFile(startTimeSec);
    }


    /**
     * loadInternalFile ends every kept line with "\n", so the newlines are stripped to get back
     * the single status line.
     */
    public String loadServiceStatus() {
        verifyFolder("data", getApplicationContext());
        File f_tracking_status = new File(getApplicationContext().getFilesDir() + File.separator + "data" + File.separator + "runningservice");
        String tracking_status = loadInternalFile(f_tracking_status);
        tracking_status = tracking_status.replace("\n", "");
        return tracking_status;
    }

    public void saveServiceStatus(String status) {
        verifyFolder("data", getApplicationContext());
        File f_tracking_status = new File(getApplicationContext().getFilesDir() + File.separator + "data" + File.separator + "runningservice");
        saveInternal(f_tracking_status, status);
    }

    /**
     * Deleting the status file means a later restart without extras falls back to the default
     * settings.
     */
    void removeServiceStatusFile() {
        verifyFolder("data", getApplicationContext());
        File f = new File(getApplicationContext().getFilesDir() + File.separator + "data" + File.separator + "runningservice");
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Blank lines are dropped and every kept line ends with "\n". Returns "" when the file is
     * missing or cannot be read, and logs the error.
     */
    public static String loadInternalFile(File file) {
        String ret = "";

        if (file.exists()) {
            try {
                BufferedReader inputReader = new BufferedReader(new FileReader(file));

                StringBuilder builder = new StringBuilder();
                String inputString;
                while ((inputString = inputReader.readLine()) != null) {
                    if (inputString.length() > 0)
                        builder.append(inputString).append("\n");
                }
                ret = builder.toString();
                inputReader.close();
            } catch (Exception e) {
                Log.i("sc24", e.toString());
            }
        }
        return ret;
    }

    static void saveInternal(File fileObj, String data) {
        saveInternal(fileObj, data, false);
    }

    /**
     * Without append the old file is deleted first, so the data replaces it; with append the data
     * is added to the end. Errors are only logged, so callers cannot tell whether the write
     * happened.
     */
    static void saveInternal(File fileObj, String data, boolean append) {
        FileOutputStream outputStream;
        try {
            if (!append && fileObj.exists())
                fileObj.delete();

            outputStream = new FileOutputStream(fileObj, append);
            PrintStream ps = new PrintStream(outputStream);
            ps.print(data);
            outputStream.close();
        } catch (java.io.FileNotFoundException ex) {
            Log.i("sc24", ex.toString());
        } catch (java.io.IOException ex) {
            Log.i("sc24", ex.toString());
        }
    }


    /**
     * Schedules a second ring through AlarmManager one minute after alarmTime and leaves a marker
     * file for it; ShowAlarm and StopTracking cancel both. Example: alarmTime T is scheduled at T
     * + 60,000 ms. Nothing is scheduled without an alarm or when the folder cannot be made.
     */
    void SetupSecondaryAlarm() {
        if (!verifyFolder(ALARM_FOLDER, self))
            return;

        if (alarmTime == 0)
            return;

        try {
            File alarmFileObj = new File(self.getApplicationContext().getFilesDir() + File.separator + ALARM_FOLDER + File.separator + startTimeMs);
            if (!alarmFileObj.exists()) {
                alarmFileObj.createNewFile();
            }

            Context context = self.getApplicationContext();
            AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            Intent i = new Intent(context, NotificationReceiver.class);
            i.putExtra("alarmid", startTimeMs);
            i.putExtra("ringtoneurl", mRingtoneUrl);
            PendingIntent pi = null;
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                // The request code is the session's startTimeSec; RemoveSecondaryAlarm rebuilds
                // the same code to find this pending intent.
                pi = PendingIntent.getBroadcast(context, startTimeSec, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pi = PendingIntent.getBroadcast(context, startTimeSec, i, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            long delay = 60 * 1000;
            am.set(AlarmManager.RTC_WAKEUP, alarmTime + delay, pi);
        } catch (Exception ignored) {
        }
    }

    void RemoveSecondaryAlarm() {
        if (!verifyFolder(ALARM_FOLDER, self))
            return;

        try {
            File alarmFileObj = new File(self.getApplicationContext().getFilesDir() + File.separator + ALARM_FOLDER + File.separator + startTimeMs);
            if (alarmFileObj.exists()) {
                alarmFileObj.delete();
            }

            Context context = self.getApplicationContext();
            AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            // Pending-intent matching ignores extras, so an intent with the same component and
            // request code refers to the one scheduled above.
            Intent i = new Intent(context, NotificationReceiver.class);
            PendingIntent pi;
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                pi = PendingIntent.getBroadcast(context, startTimeSec, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pi = PendingIntent.getBroadcast(context, startTimeSec, i, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            am.cancel(pi);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the alarm notification. Its full-screen intent opens WakeUpActivity with the
     * ringtone; a snooze action (request code 26) is added only when asked, and a stop action
     * (code 25, action "stop") always. The text depends on languageFromSettings.
     */
    static Notification GetHeadsUpNotification(Context mHeadsUpAlarmContext, boolean addSnooze, String ringtoneurl) {
        Intent intentMain = new Intent(mHeadsUpAlarmContext, WakeUpActivity.class);
        intentMain.putExtra("ringtoneurl", ringtoneurl);

        PendingIntent pendingIntentMain = null;
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            pendingIntentMain = PendingIntent.getActivity(mHeadsUpAlarmContext, 0, intentMain, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntentMain = PendingIntent.getActivity(mHeadsUpAlarmContext, 0, intentMain, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        String notificationChannelIdAlarms = CreateNotificationChannelIfNeeded(NOTIFICATION_CHANNEL_ALARMS, mHeadsUpAlarmContext).getId();
        String alarmTitle = "Sleep Calculator Alarm";
        String alarmText = "Time to wake up";
        try {
            if (NativeTasks.languageFromSettings() == 1) // Russian
            {
                alarmTitle = "Будильник Sleep Calculator";
                alarmText = "Пора вставать";
            }
        } catch (Exception ignored) {
        }

        NotificationCompat.Builder builder_compat = new NotificationCompat.Builder(mHeadsUpAlarmContext, notificationChannelIdAlarms)
                .setSmallIcon(R.drawable.notification_alarm)
                .setContentTitle(alarmTitle)
                .setContentText(alarmText)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setFullScreenIntent(pendingIntentMain, true);

        if (addSnooze) {
            Intent intent = new Intent(mHeadsUpAlarmContext, NotificationReceiver.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("SNOOZE");
            intent.putExtra("notificationid", -26);
            PendingIntent snoozePendingIntent = null;
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                snoozePendingIntent = PendingIntent.getBroadcast(mHeadsUpAlarmContext, 26, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                snoozePendingIntent = PendingIntent.getBroadcast(mHeadsUpAlarmContext, 26, intent, 0);
            }
            builder_compat.addAction(new NotificationCompat.Action(R.drawable.notification_snooze, "Snooze", snoozePendingIntent));
        }

        Intent intent = new Intent(mHeadsUpAlarmContext, NotificationReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("stop");
        intent.putExtra("notificationid", -25);
        PendingIntent stopPendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            stopPendingIntent = PendingIntent.getBroadcast(mHeadsUpAlarmContext, 25, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            stopPendingIntent = PendingIntent.getBroadcast(mHeadsUpAlarmContext, 25, intent, 0);
        }
        builder_compat.addAction(new NotificationCompat.Action(R.drawable.notification_stop, "Stop", stopPendingIntent));

        return builder_compat.build();
    }

    /**
     * Rings the alarm. It stops the sleep sound, sets alarmKickedIn so the smart alarm stays
     * quiet, and holds a bright wake lock that turns the screen on; the lock has a 1000 ms timeout
     * and is released at the end.
     */
    void ShowAlarm() {
        NativeTasks.StopSleepSound();
        alarmKickedIn = true;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SleepCalculator:WakeUpAlarm");
        wl.acquire(1000);
        mAlarmShowing = true;
        // On Android 10 (Q) and later, a repeating heads-up notification is posted; on earlier
        // versions WakeUpActivity is started directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            mHeadsUpAlarmHandler = new Handler();
            mHeadsUpAlarmContinue = true;
            mHeadsUpAlarmCount = 0;
            final Context mHeadsUpAlarmContext = this.getApplicationContext();
            // Timing: the first tick runs 1 s after posting, then every 26,309 ms. Ticks 1–12 post
            // notification 125; tick 13, about 1 + 12 × 26.309 ≈ 316.7 s in, snoozes instead and
            // does not repost.
            mHeadsUpAlarmTicket = new Runnable() {
                public void run() {
                    if (!mHeadsUpAlarmContinue)
                        return;

                    mHeadsUpAlarmCount++;
                    Notification newNotification = GetHeadsUpNotification(mHeadsUpAlarmContext, true, mRingtoneUrl);
                    // The flag is checked again after the notification is built, so a stop that
                    // arrived in between posts nothing.
                    if (mHeadsUpAlarmContinue) {
                        if (mHeadsUpAlarmCount > 12) {
                            AlarmSnooze(mHeadsUpAlarmContext);
                        } else {
                            NotificationManager notificationManager = (NotificationManager) mHeadsUpAlarmContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            try {
                                notificationManager.notify(125, newNotification);
                            } catch (Exception e) {
                            }
                            mHeadsUpAlarmHandler.postDelayed(mHeadsUpAlarmTicket, 26309);
                        }
                    }
                }
            };
            NativeTasks.setdrawoverlockscreeninternal(false);
            mHeadsUpAlarmHandler.postDelayed(mHeadsUpAlarmTicket, 1000);
        } else {
            Intent i = new Intent(this, WakeUpActivity.class);
            i.putExtra("ringtoneurl", mRingtoneUrl);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        wl.release();

        // Once the primary alarm has rung, the backup alarm is no longer needed.
        RemoveSecondaryAlarm();
    }

    @Override
    public void onDestroy() {
    }

    /**
     * event.timestamp is in nanoseconds. A reading less than 200,000,000 ns (200 ms) after the
     * last accepted one is skipped, so at most about five readings per second enter
     * control.shakes.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;

        long currentTime = event.timestamp;
        if ((currentTime - lastUpdate) > 200000000 || lastUpdate == 0) {

            lastUpdate = currentTime;

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // The processing thread sets reset after copying the list; the list is cleared here,
            // on the next accepted reading, before the new value is added.
            if (control.reset) {
                control.shakes.clear();
                control.reset = false;
            }

            // Movement is the sum of the absolute per-axis changes since the previous accepted
            // reading. Example: (0, 0, 9.8) to (0.3, −0.1, 9.6) gives 0.3 + 0.1 + 0.2 = 0.6.
            float diff = (Math.abs(x - last_x) + Math.abs(y - last_y) + Math.abs(z - last_z));

            if (sensorFirstTime) {
                sensorFirstTime = false;
                diff = 0;
            }

            control.shakes.add(diff);

            last_x = x;
            last_y = y;
            last_z = z;
            // For method 1, last_diff is set from loudness in ProcessBuffer instead.
            if (mTrackingMethod == 0)
                last_diff = diff;

            if (mScreenOn && mTrackingMethod == 0)
                SendOnShake(diff);

            if (mScreenOn) {
                // Flatness is checked only while the screen is on, and at most once per
                // flatUpdateEach.
                if ((currentTime - lastFlatUpdate) > flatUpdateEach || lastFlatUpdate == 0) {

                    lastFlatUpdate = currentTime;

                    float norm_Of_g = (float) Math.sqrt(x * x + y * y + z * z);
                    float z_ = z / norm_Of_g;
                    // Angle between the device's z axis and the reading: z equal to the full norm
                    // gives acos(1) = 0° (face up), and −norm gives 180° (face down). Under 25° or
                    // over 155° counts as flat.
                    int inclination = (int) Math.round(Math.toDegrees(Math.acos(z_)));
                    boolean is_flat_now = (inclination < 25 || inclination > 155);
                    if (is_flat_now != is_flat) {
                        is_flat = is_flat_now;
                        flatUpdateEach = is_flat ? 3000000000L : 1000000000L;
                        emitOnMode();
                    }
                }
            }

            // The alarm rings from here, on the first accepted reading past alarmTime. Zeroing
            // alarmTime first makes it ring once; snooze and the smart alarm set a new time that
            // is caught the same way.
            if (alarmTime != 0 && System.currentTimeMillis() > alarmTime) {

                alarmTime = 0;
                ShowAlarm();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    private void SendOnShake(float maxdiff) {
        WritableMap map = Arguments.createMap();
        map.putDouble("maxdiff", maxdiff);
        NativeTasks.emitJSEvent("onShake", map);
    }

    /**
     * Result -1 means the recorder could not start and -2 means tracking finished; fileexists
     * comes from FinishTracking.
     */
    private void emitRecordAudio(int result, boolean fileexists) {
        WritableMap map = Arguments.createMap();
        map.putInt("result", result);
        map.putBoolean("fileexists", fileexists);
        NativeTasks.emitJSEvent("onRecordAudio", map);
    }

    /**
     * Always sends all three flags together, whichever one changed.
     */
    private void emitOnMode() {
        WritableMap map = Arguments.createMap();
        map.putBoolean("is_airplane_mode", is_airplane_mode);
        map.putBoolean("is_flat", is_flat);
        map.putBoolean("is_plugged", is_plugged);
        NativeTasks.emitJSEvent("onModes", map);
    }

    /**
     * The partial lock keeps the CPU running with the screen off. The field is set to null in
     * finally, so a second release call does nothing.
     */
    private void CPUWakeLock(boolean lockon) {
        if (lockon) {
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakeLock3 = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sleepcalculator:sleeprecording3");
                if (mWakeLock3 != null)
                    mWakeLock3.acquire();
            } catch (Exception e) {
            }
        } else if (mWakeLock3 != null) {
            try {
                mWakeLock3.release();
            } catch (Exception e) {
            } finally {
                mWakeLock3 = null;
            }
        }
    }

    /**
     * Only the first exception of a session goes to Bugsnag.notify; later ones are only logged.
     * The recording thread and the writer threads share this flag.
     */
    boolean firstError;

    /**
     * Uses the microphone when noise tracking is on or the method is not 0, reading on a new
     * audio-priority thread. Otherwise a one-thread scheduler feeds an all-zero 30 ms buffer every
     * 30 ms, so ProcessBuffer's block timing and movement handling run without audio. Both paths
     * call AfterStop once mShouldContinue is false.
     */
    void recordAudio() {

        firstError = true;

        CPUWakeLock(true);

        if (mTrackNoise || mTrackingMethod != 0) {

            Thread startRecordingThread = new Thread(new Runnable() {
                public void run() {

                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

                    effectiveSampleRate = SAMPLE_RATE_16K;
                    // The minimum buffer size is in bytes. If 16 kHz is refused, 8 kHz is tried,
                    // and if that also fails, 8000 × 2 = 16,000 bytes are used.
                    int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_16K, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

                    if (minBufferSize <= 0) {
                        effectiveSampleRate = SAMPLE_RATE_8K;
                        minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_8K, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        if (minBufferSize <= 0)
                            minBufferSize = SAMPLE_RATE_8K * 2;
                    }

                    // The frame length follows the chosen rate: 480 samples at 16 kHz, 240 at 8
                    // kHz.
                    sampleSize = effectiveSampleRate * 30 / 1000;
                    // With 16-bit mono, each short is two bytes, so the byte size is halved.
                    audioBuffer = new short[minBufferSize / 2];
                    AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                            effectiveSampleRate,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            minBufferSize);

                    // If the recorder cannot be set up, JS gets result -1 and tracking stops; the
                    // recorder is released and AfterStop ends the session as after the loop.
                    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                        emitRecordAudio(-1, false);
                        StopTracking(true);
                        recorder.release();
                        AfterStop();
                        return;
                    }

                    try {
                        // Noise suppression and gain control are attached only when the device
                        // offers them; any failure is ignored and recording goes on without them.
                        if (NoiseSuppressor.isAvailable()) {
                            NoiseSuppressor ns = NoiseSuppressor.create(recorder.getAudioSessionId());
                            if (ns != null) {
                                ns.setEnabled(true);
                            }
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (AutomaticGainControl.isAvailable()) {
                            AutomaticGainControl agc = AutomaticGainControl.create(recorder.getAudioSessionId());
                            if (agc != null) {
                                agc.setEnabled(true);
                            }
                        }
                    } catch (Exception e) {
                    }

                    try
                    {
                        recorder.startRecording();
                    }
                    catch (Exception e)
                    {
                        emitRecordAudio(-1, false);
                        StopTracking(true);
                        recorder.release();
                        AfterStop();
                        return;
                    }

                    // Must follow the sizing of audioBuffer, because RecordBuffer is created from
                    // its length.
                    InitRecordData();

                    while (mShouldContinue) {
                        try {
                            numberOfShort = recorder.read(audioBuffer, 0, audioBuffer.length);
                            // A negative error code from read makes the check loop empty, so it
                            // also counts as all zeros. The == comparison sets the flag once, at
                            // the 500th such read.
                            if (IsAllZeros(audioBuffer, numberOfShort)) {
                                MicFailedCount++;
                                if (MicFailedCount == MaxMicFailedCount)
                                    trackingFile.UpdateMicFailedFlag(getApplicationContext(), true);
                            }

                            if (numberOfShort > 0) {
                                // Frames are zeroed while the alarm shows or a sleep sound plays,
                                // so the app's own sound is not analysed as speech or loudness.
                                if (mAlarmShowing || mSleepSoundPlaying) {
                                    //set to zeros
                                    for (int i = 0; i < numberOfShort; i++) {
                                        audioBuffer[i] = 0;
                                    }
                                }

                                ProcessBuffer();
                            }
                        } catch (Exception e) {
                            LogToTemp("exception 2: " + e.toString());
                            // An exception ends only the current pass; the loop keeps reading
                            // until mShouldContinue is false.
                            if (firstError) {
                                Bugsnag.notify(e);
                                firstError = false;
                            }
                            Log.i("sc24", e.toString());
                        }
                    }

                    recorder.stop();
                    recorder.release();

                    AfterStop();
                }
            });
            startRecordingThread.start();
        } else {

            // Sensor-only mode runs at 8 kHz, which gives a 240-short frame of zeros per tick.
            effectiveSampleRate = SAMPLE_RATE_8K;
            sampleSize = SAMPLE_RATE_8K * 30 / 1000; //8 kHz, 30ms sample
            audioBuffer = new short[sampleSize];

            InitRecordData();

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (mShouldContinue) {

                        LogToTemp("process buffer");

                        numberOfShort = audioBuffer.length;

                        for (int i = 0; i < numberOfShort; i++) {
                            audioBuffer[i] = 0;
                        }

                        try {
                            ProcessBuffer();
                        } catch (Exception e) {
                            LogToTemp("exception 1: " + e.toString());
                            if (firstError) {
                                Bugsnag.notify(e);
                                firstError = false;
                            }
                            Log.i("sc24", e.toString());
                        }
                    } else {
                        LogToTemp("after stop");

                        // The timer task cancels itself once tracking is stopped, shuts its executor
                        // down and then finishes the session on the executor thread.
                        scheduledFuture.cancel(false);
                        executorService.shutdown();
                        AfterStop();
                    }
                }
            };

            executorService = Executors.newScheduledThreadPool(1);

            // First run after 30 ms, then every 30 ms, so 100 runs make one 3-second block.
            scheduledFuture = executorService.scheduleAtFixedRate(r, 30, 30, TimeUnit.MILLISECONDS);
        }
    }

    private boolean IsAllZeros(short sbuffer[]) {
        return IsAllZeros(sbuffer, sbuffer.length);
    }

    /**
     * A len of 0 or less checks nothing and returns true.
     */
    private boolean IsAllZeros(short sbuffer[], int len) {
        for (int i = 0; i < len; i++) {
            if (sbuffer[i] != 0)
                return false;
        }
        return true;
    }

    ScheduledFuture<?> scheduledFuture;
    ScheduledExecutorService executorService;

    /**
     * Resets the per-session counters and buffers. A non-null pendingTrackData is kept, so the
     * header written in onStartCommand survives. mShakeThreshold goes back to Double.MAX_VALUE,
     * and smartAlarmHelper is rebuilt for this start time.
     */
    void InitRecordData() {
        recordBuffer = new RecordBuffer(sampleSize, audioBuffer.length);
        MicFailedCount = 0;
        speechBuffer = new byte[100];
        speechBufferSum = new long[100];
        speechBufferPos = 0;
        if (pendingTrackData == null)
            pendingTrackData = new StringBuilder();
        pendingTrackDataCount = 0;
        total3secbuffers = 0;
        snoringBuffer = new SnoringBuffer(SAMPLE_RATE_8K, 10);
        alarmKickedIn = false;
        lastSmartAlarmCheck = 0;
        mShakeThreshold = Double.MAX_VALUE;
        smartAlarmKickedIn = false;
        smartAlarmHelper = new SmartAlarmHelper2(SAMPLE_RATE_8K, 60, NativeTasks.Debug, startTimeSec, getApplicationContext());
    }

    private long lastUpdate = 0;
    private long lastFlatUpdate = 0;

    private double mShakeThreshold = Double.MAX_VALUE;

    class Control {
        /**
         * Set by ProcessBuffer after it copies shakes; onSensorChanged clears the list and the
         * flag on its next accepted reading.
         */
        public volatile boolean reset = false;
        /**
         * These fields are shared between the sensor thread and the processing thread. The flag is
         * volatile and the list is synchronised, so its copy never meets a concurrent add.
         */
        public volatile List<Float> shakes = Collections.synchronizedList(new ArrayList<Float>());
    }

    /**
     * Adds the latest read to recordBuffer and takes 30 ms frames from it while at least
     * sampleSize samples are buffered. Each frame updates the speech and loudness arrays; every
     * 100th frame closes a 3-second block, and after the frame loop a full snoringBuffer is
     * handled.
     */
    void ProcessBuffer() {

        recordBuffer.add(audioBuffer, numberOfShort);

        LogToTemp("record buffer length " + recordBuffer.length());

        while (recordBuffer.length() >= sampleSize) {

            short sample[] = recordBuffer.nextFullSample(sampleSize);

            byte is_speech = 0;
            if (mTrackNoise || mTrackingMethod != 0) {
                // For non-8 kHz input the frame is replaced: an all-zero frame by a zero array of
                // 480 / (16000 / 8000) = 240 samples, any other by the buffer returned in the
                // result.
                IsSpeechResult res = api.isSpeech(sample, effectiveSampleRate, mNoiseMode);
                is_speech = (byte) res.result;
                if (effectiveSampleRate != SAMPLE_RATE_8K) {
                    if (IsAllZeros(sample)) {
                        sample = new short[sample.length / (effectiveSampleRate / SAMPLE_RATE_8K)];
                    } else {
                        sample = res.buffer;
                    }
                }
            }

            snoringBuffer.add(sample, sample.length);

            // The helper gets data from one minute before the smart window opens. Example: window
            // 30 → data while the alarm is under 31 × 60 × 1000 = 1,860,000 ms away, until the
            // alarm or smart alarm has fired.
            if (mTrackingMethod == 1 && mSmartAlarmWindow > 0 && alarmTime > 0 && alarmTime - currentMs < (mSmartAlarmWindow + 1) * 60 * 1000 && !alarmKickedIn && !smartAlarmKickedIn) {
                smartAlarmHelper.AddData(sample);
            }

            // Loudness of a frame is the sum of absolute sample values; for example [100, −200, 0]
            // gives 300.
            if (mTrackingMethod == 1)
                speechBufferSum[speechBufferPos] = ArraySumUnsigned(sample);
            else
                speechBufferSum[speechBufferPos] = 0;
            speechBuffer[speechBufferPos++] = is_speech;

            // With method 1, every 10 frames (300 ms), at positions 10, 20, … 100, the sum of the
            // last ten loudness values becomes last_diff and is sent as onShake.
            if (mTrackingMethod == 1 && speechBufferPos >= 10 && speechBufferPos % 10 == 0) {
                last_diff = 1.0f * ArraySum(speechBufferSum, speechBufferPos - 10, 10);
                SendOnShake(last_diff);
            }

            LogToTemp("speechBufferPos: " + String.valueOf(speechBufferPos) + ", speechBuffer.length: " + String.valueOf(speechBuffer.length));

            // 100 frames of 30 ms close one 3-second block.
            if (speechBufferPos == speechBuffer.length) {
                total3secbuffers++;
                speechBufferPos = 0;
                // Each block is split into thirds of 33, 33 and 34 frames, about 1 s each. A third
                // counts as speech when its average flag exceeds 0.5; with 0/1 flags that means at
                // least 17 of 33.
                boolean is_speech_move1 = ArrayAvg(speechBuffer, 0, 33) > 0.5;
                boolean is_speech_move2 = ArrayAvg(speechBuffer, 33, 33) > 0.5;
                boolean is_speech_move3 = ArrayAvg(speechBuffer, 66, 34) > 0.5;
                long loudness1 = mTrackingMethod == 0 ? 0 : ArraySum(speechBufferSum, 0, 33);
                long loudness2 = mTrackingMethod == 0 ? 0 : ArraySum(speechBufferSum, 33, 33);
                long loudness3 = mTrackingMethod == 0 ? 0 : ArraySum(speechBufferSum, 66, 34);
                // -1 marks the loudness of blocks recorded while the alarm was showing.
                if (mAlarmShowing) {
                    loudness1 = -1;
                    loudness2 = -1;
                    loudness3 = -1;
                }

                snoringBuffer.addBoolean(is_speech_move1);
                snoringBuffer.addBoolean(is_speech_move2);
                snoringBuffer.addBoolean(is_speech_move3);


                // The movement values of the block are copied, then the sensor thread is told to
                // clear them. Example: 15 readings give split1 5 and split2 10, so the thirds are
                // 0–4, 5–9 and 10–14; an empty list gives 0 for each third.
                ArrayList<Float> shakes = new ArrayList<Float>(control.shakes);
                control.reset = true;
                int split1 = (int) Math.floor(shakes.size() / 3.0);
                int split2 = (int) Math.floor(shakes.size() * 2.0 / 3.0);
                float shakes_max1 = ArrayMax(shakes, 0, split1);

                float shakes_max2 = ArrayMax(shakes, split1, split2 - split1);

                float shakes_max3 = ArrayMax(shakes, split2, shakes.size() - split2);

                try {
                    if (pendingTrackData == null)
                        pendingTrackData = new StringBuilder();

                    // Each third becomes a "flag|value" line, whose value is the movement maximum
                    // for method 0 and the loudness sum otherwise. A block adds three lines and
                    // raises the count by one.
                    pendingTrackData.append(( (is_speech_move1 == true) ? 1 : 0) + "|");

                    if (mTrackingMethod == 0)
                        pendingTrackData.append(shakes_max1);
                    else
                        pendingTrackData.append(loudness1);
                    pendingTrackData.append("\n");



                    pendingTrackData.append(( (is_speech_move2 == true) ? 1 : 0) + "|");

                    if (mTrackingMethod == 0)
                        pendingTrackData.append(shakes_max2);
                    else
                        pendingTrackData.append(loudness2);
                    pendingTrackData.append("\n");


                    pendingTrackData.append(( (is_speech_move3 == true) ? 1 : 0) + "|");

                    if (mTrackingMethod == 0)
                        pendingTrackData.append(shakes_max3);
                    else
                        pendingTrackData.append(loudness3);
                    pendingTrackData.append("\n");

                    pendingTrackDataCount++;

                } catch (NullPointerException e) {
                }

                currentMs = System.currentTimeMillis();
                // Inside the smart window (for example 30 min → under 1,800,000 ms to the alarm),
                // and only while neither alarm has fired, the alarm can ring early in three ways:
                // method 1 asks the helper; otherwise a block beats mShakeThreshold; failing that,
                // a background file check runs at most every 90 s.
                if (mSmartAlarmWindow > 0 && alarmTime > 0 && alarmTime - currentMs < mSmartAlarmWindow * 60 * 1000 && !alarmKickedIn && !smartAlarmKickedIn) {
                    if (mTrackingMethod == 1) {
                        if (smartAlarmHelper.WakeUp()) {
                            // Ringing goes through the normal path: onSensorChanged sees alarmTime
                            // pass within about a second.
                            alarmTime = System.currentTimeMillis() + 1000;
                            smartAlarmKickedIn = true;
                        }
                    } else if (shakes_max1 > mShakeThreshold || shakes_max2 > mShakeThreshold || shakes_max3 > mShakeThreshold) {
                        alarmTime = System.currentTimeMillis() + 1000;
                        smartAlarmKickedIn = true;

                        TrackingFile.LogLastNSec(getApplicationContext(), startTimeSec, 60, pendingTrackData.toString(), mTrackingMethod);
                    } else if (currentMs - lastSmartAlarmCheck > 90000) { //check at most every 1.5 min
                        lastSmartAlarmCheck = currentMs;

                        // The file is read on its own thread, so the audio loop keeps running. The
                        // check either rings the alarm, with alarmKickedIn tested again since the
                        // alarm may have rung meanwhile, or stores the returned threshold for
                        // later blocks.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    ShakesResult shakes_result = TrackingFile.ShakesInLastNMinutes(getApplicationContext(), startTimeSec, -1, 1.5f);
                                    if (shakes_result.result) {
                                        if (!alarmKickedIn) {
                                            alarmTime = System.currentTimeMillis() + 1000;
                                            smartAlarmKickedIn = true;
                                            TrackingFile.LogLastNSec(getApplicationContext(), startTimeSec, 60, pendingTrackData.toString(), mTrackingMethod);
                                        }
                                    } else {
                                        mShakeThreshold = shakes_result.threshold;
                                    }
                                } catch (Exception exc) {
                                    Log.i("sc24", exc.toString());
                                }
                            }
                        }).start();
                    }
                }

                int maxCountBeforeSaving;
                // Blocks to collect before saving: 1 + floor(t / 3) for the first 26 blocks, so t
                // = 1 → 1, t = 5 → 2, t = 26 → 9; from t = 27 on it is 10, which is 30 s of data.
                if (total3secbuffers < 9 * 3)
                    maxCountBeforeSaving = 1 + (int) Math.floor(total3secbuffers / 3.0f);
                else
                    maxCountBeforeSaving = 10;

                LogToTemp("maxCountBeforeSaving: " + maxCountBeforeSaving);

                if (pendingTrackDataCount >= maxCountBeforeSaving) {
                    // The lines are taken and the buffer and counter replaced here, on the thread
                    // that appends to them, so a line added while the writer runs is kept for the
                    // next write.
                    final String trackData = pendingTrackData.toString();
                    pendingTrackData = new StringBuilder();
                    pendingTrackDataCount = 0;

                    // The writer skips its lines once the tracking file is finished, which happens
                    // in AfterStop.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                LogToTemp("isFinished: " + trackingFile.isFinished());
                                if (!trackingFile.isFinished()) {
                                    LogToTemp("pendingTrackData: " + trackData.length());
                                    trackingFile.AppendToTrackFile(getApplicationContext(), trackData);
                                }
                            } catch (Exception e) {
                                LogToTemp("exception 3: " + e.toString());
                                if (firstError) {
                                    Bugsnag.notify(e);
                                    firstError = false;
                                }
                            }
                        }
                    }).start();
                }
            }
        }

        // Checked after the frame loop. When the buffer is full and holds at least 3 voice blocks,
        // its audio is saved as "<seconds>_<count>.raw" in the session's audio folder on a
        // separate thread; the buffer is cleared either way.
        if (snoringBuffer.isFull()) {
            int voice_count = snoringBuffer.getVoiceCount();

            LogToTemp("snoringBuffer: " + snoringBuffer.length() + ", voicecount: " + voice_count);

            long ts = System.currentTimeMillis() / 1000;

            if (voice_count >= 3) {
                final byte[] sb_temp = snoringBuffer.getBuffer();
                final String audiofilename = ts + "_" + voice_count + ".raw";
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            if (!trackingFile.isFinished()) {
                                saveAudioData(audiofilename, trackingFile.getAudioFolder(), sb_temp, self);
                            }
                        } catch (Exception e) {
                            LogToTemp("exception 4: " + e.toString());
                            if (firstError) {
                                Bugsnag.notify(e);
                                firstError = false;
                            }
                        }
                    }
                }).start();
            }

            snoringBuffer.clear();
            // Automatic stop applies only with no alarm pending, once elapsed seconds exceed
            // mStopHours × 3600 (10 hours → 36,000 s). It is checked only when snoringBuffer
            // fills.
            if (alarmTime == 0 && ts - startTimeSec > mStopHours * 60 * 60) {
                LogToTemp("Stop Tracking");
                StopTracking(true);
            }
        }
    }

    /**
     * A length of 0 returns 0. There is no bounds check, so start + length must stay within the
     * array.
     */
    public static float ArrayAvg(byte[] speechBuffer, int start, int length) {
        float sum = 0;
        if (length == 0)
            return 0;

        for (int i = start; i < (start + length); i++) {
            sum += speechBuffer[i];
        }

        return sum / length;
    }

    /**
     * Same rules as ArrayAvg: a length of 0 returns 0, and the range must lie within the array.
     */
    public static long ArraySum(long[] speechBuffer, int start, int length) {
        long sum = 0;
        if (length == 0)
            return 0;

        for (int i = start; i < (start + length); i++) {
            sum += speechBuffer[i];
        }
        return sum;
    }

    /**
     * Math.abs on a short works on its int value, so −32768 adds 32768 and does not overflow.
     */
    public static long ArraySumUnsigned(short[] buffer) {
        long sum = 0;

        for (short b : buffer) {
            sum += Math.abs(b);
        }
        return sum;
    }

    /**
     * Written before the audio data by saveAudioData and appendToRawAudio. Its 44-byte length is
     * what updateRawAudioDataLength subtracts, and only the four bytes at offset 40 are ever
     * rewritten.
     */
    static byte[] wavheader = {0x52, 0x49, 0x46, 0x46, 0x24, 0x71, 0x02, 0x00, 0x57, 0x41, 0x56, 0x45, 0x66, 0x6d, 0x74, 0x20,
            0x10, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x40, 0x1f, 0x00, 0x00, (byte) 0x80, 0x3e, 0x00, 0x00,
            0x02, 0x00, 0x10, 0x00, 0x64, 0x61, 0x74, 0x61, 0x00, 0x71, 0x02, 0x00};

    /**
     * The maximum starts at 0, so a range of only negative values returns 0; indices past the
     * list's end are skipped. The result is rounded to four decimals, for example 0.123456 →
     * 0.1235.
     */
    private float ArrayMax(ArrayList<Float> buffer, int start, int length) {
        float max = 0;

        if (length == 0)
            return 0;

        int size = buffer.size();

        if (size == 0)
            return 0;

        for (int i = start; i < (start + length); i++) {

            try {
                if (i < size) {
                    if (buffer.get(i) > max)
                        max = buffer.get(i);
                }
            } catch (Exception e) {
            }
        }

        return Math.round(max * 10000.0f) / 10000.0f;
    }

    /**
     * The first in-range element seeds the minimum, so values above 0 are handled. The result is
     * rounded to four decimals like ArrayMax.
     */
    private float ArrayMin(ArrayList<Float> buffer, int start, int length) {
        float min = 0;

        if (length == 0)
            return 0;

        int size = buffer.size();

        if (size == 0)
            return 0;

        for (int i = start; i < (start + length); i++) {
            if (i < size) {
                if (buffer.get(i) < min || i == start)
                    min = buffer.get(i);
            }
        }

        return Math.round(min * 10000.0f) / 10000.0f;
    }

    /**
     * True if the folder exists or could be created together with any missing parents.
     */
    public static boolean verifyFolder(String folder, Context context) {
        File filesFolder = new File(context.getFilesDir() + File.separator + folder);
        return filesFolder.exists() || filesFolder.mkdirs();
    }

    /**
     * The first call creates the file with the header and every call appends data; the header's
     * length bytes are left for updateRawAudioDataLength to set.
     */
    public static void appendToRawAudio(String fileName, byte[] data, Context context) {

        File rawFile = new File(context.getFilesDir() + File.separator + "data" + File.separator + fileName);

        FileOutputStream fos = null;
        try {

            if (!rawFile.exists()) {
                DataOutputStream output = new DataOutputStream(new FileOutputStream(rawFile));
                output.write(wavheader);
                output.close();
            }

            fos = new FileOutputStream(rawFile, true);
            fos.write(data);
        } catch (Exception e) {
            Log.i("sc24", "appendToRawAudio: " + e.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception d) {
                }
            }
        }
    }

    /**
     * Writes file length − 44 as four little-endian bytes at offset 40. putInt gives big-endian
     * order, so the loop reverses it. Example: 16,000 data bytes = 0x00003E80, written as 80 3E 00
     * 00.
     */
    public static void updateRawAudioDataLength(String fileName, Context context) {

        try {
            File rawFile = new File(context.getFilesDir() + File.separator + "data" + File.separator + fileName);
            Log.i("sc24", "updateRawAudioDataLength: 1");
            if (rawFile.exists()) {
                Log.i("sc24", "updateRawAudioDataLength: 2");
                RandomAccessFile f = new RandomAccessFile(rawFile, "rw");
                f.seek(40);
                byte[] riff = new byte[4];
                byte[] buf2 = ByteBuffer.allocate(4).putInt((int) f.length() - wavheader.length).array();
                for (int i = 0; i < 4; i++) riff[i] = buf2[3 - i];
                f.write(riff);
                f.close();
            }
        } catch (Exception e) {
            Log.i("sc24", "updateRawAudioDataLength: " + e.toString());
        }
    }

    /**
     * Writes header plus data to trackaudio/<subFolder>/<fileName> and makes sure a marker file
     * trackaudio/<subFolder>-raw exists. It returns quietly if a folder cannot be made and ignores
     * I/O errors.
     */
    public static void saveAudioData(String fileName, String subFolder, byte[] data, Context context) {

        if (!verifyFolder(TRACK_AUDIO, context))
            return;

        String subFolder2 = TRACK_AUDIO + File.separator + subFolder;

        if (!verifyFolder(subFolder2, context))
            return;

        File wavFile = new File(context.getFilesDir() + File.separator + subFolder2 + File.separator + fileName);

        try {
            DataOutputStream output = new DataOutputStream(new FileOutputStream(wavFile));
            output.write(wavheader);
            output.write(data);
            output.close();
            File f = new File(context.getFilesDir() + File.separator + TRACK_AUDIO + File.separator + subFolder + "-raw");
            if (!f.exists())
                f.createNewFile();
        } catch (IOException e) {
        }
    }

    public static String LOG_FOLDER = "log";
    public static String TRACK_AUDIO = "trackaudio";

    /**
     * Reads the global airplane setting, treating a missing value as off.
     */
    boolean isAirplaneMode() {
        return Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * AC and USB always count as plugged; wireless charging counts from API 17 on.
     */
    public static boolean isPlugged(int plugged) {
        boolean isPlugged = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isPlugged = isPlugged || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }
        return isPlugged;
    }
}
