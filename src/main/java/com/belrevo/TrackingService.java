/*
 * Records one sleep-tracking session in a foreground service. onStartCommand reads settings from
 * the start intent, or after a restart from the status file, then registers receivers, the
 * accelerometer and the recording loop. Audio comes from an AudioRecord thread, or as silence from
 * a 30 ms timer when neither noise tracking nor tracking method 1 is on; ProcessBuffer
 * voice-checks 30 ms frames and queues three text records per 100 frames for TrackingFile.
 * onSensorChanged gathers shakes in the shared Control list and fires the alarm once alarmTime
 * passes. StopTracking clears mShouldContinue, after which the loop calls AfterStop to finish the
 * file and stop.
 */
package com.belrevo;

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
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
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

import com.bugsnag.android.Bugsnag;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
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

public class TrackingService extends Service implements SensorEventListener {
    /**
     * Subfolder names under getFilesDir(): ALARM_FOLDER holds one marker file per session, named
     * by startTimeMs, and TRACK_AUDIO holds saved audio clips.
     */
    public static String ALARM_FOLDER = "alarms", TRACK_AUDIO = "trackaudio", LOG_FOLDER = "log";
    /**
     * Channel IDs are compile-time constants because CreateNotificationChannelIfNeeded uses them
     * as switch case labels.
     */
    public static final String NOTIFICATION_CHANNEL_REMINDERS = "sleep_calculator_02";
    public static final String NOTIFICATION_CHANNEL_ALARMS = "sleep_calculator_03";
    public static final String NOTIFICATION_CHANNEL_TRACKING = "sleep_calculator_01";
    /**
     * Receivers are kept in fields so that StopTracking can unregister the same instances. The
     * first four go through LocalBroadcastManager, not the Context.
     */
    BroadcastReceiver receiverStopTracking, receiverAlarmStop, receiverAlarmSnooze, receiverSleepSoundStatus, receiverHeadsUpAlarmStop;
    /**
     * These are registered on the Context for system broadcasts, so StopTracking unregisters them
     * with Context.unregisterReceiver.
     */
    BroadcastReceiver receiverAirplaneMode, receiverPlugged, receiverScreenOnOff;
    /**
     * The same ID is used by startForeground, UpdatePermanentNotification and
     * RemovePermanentNotification, so each one replaces or cancels the same notification.
     */
    int PERMANENT_NOTIFICATION_ID = 1;
    /**
     * The three static mode flags are sent together by emitOnMode. Each one is re-sent only when
     * its value changes.
     */
    public static boolean is_airplane_mode = false;
    public static boolean is_plugged = false;
    public static boolean is_flat = false;
    /**
     * Bytes written at the start of every file made by appendToRawAudio and saveAudioData. Their
     * count is what updateRawAudioDataLength subtracts from the file length.
     */
    static byte[] wavheader = new byte[]{82, 73, 70, 70, 36, 113, 2, 0, 87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, 1, 0, 64, 31, 0, 0, -128, 62, 0, 0, 2, 0, 16, 0, 100, 97, 116, 97, 0, 113, 2, 0};
    /**
     * Shared between the sensor callback, which adds to it, and ProcessBuffer on the recording
     * thread, which copies it.
     */
    final Control control = new Control();
    /**
     * mWakeLock2 is a dim-screen lock, taken only when screen_on was asked for. mWakeLock3 is the
     * partial CPU lock held from recordAudio until AfterStop.
     */
    PowerManager.WakeLock mWakeLock2 = null, mWakeLock3 = null;
    /**
     * Set in onCreate. Inner classes and the stop path use it wherever they need the service
     * instance.
     */
    TrackingService self;
    JNIAPI api = new JNIAPI();
    SnoringBuffer snoringBuffer;
    SensorManager sensorManager;
    RecordBuffer recordBuffer;
    ScheduledFuture<?> scheduledFuture;
    TrackingFile trackingFile = null;
    /**
     * audioBuffer is filled by each read or timer tick. numberOfShort is how many of its entries
     * that fill produced, and only that many are passed on to recordBuffer.
     */
    short[] audioBuffer;
    int numberOfShort;
    /**
     * Counts reads that came back all zero. Because the check is ==, the mic-failed flag is
     * written once, on the 500th such read.
     */
    int MicFailedCount;
    int MaxMicFailedCount = 500;
    /**
     * Only the first exception of a session goes to Bugsnag; recordAudio sets this back to true.
     */
    boolean firstError;
    /**
     * Set to true before recording starts and cleared by StopTracking. Both the recording thread
     * and the timer task poll it to know when to call AfterStop.
     */
    boolean mShouldContinue;
    /**
     * Track lines not yet written to TrackingFile. pendingTrackDataCount counts the 100-frame
     * blocks (three lines each) appended since the last write.
     */
    StringBuilder pendingTrackData;
    int pendingTrackDataCount;
    /**
     * Ring of up to 100 per-frame voice results, with matching loudness sums in speechBufferSum. A
     * byte index is enough because it is reset at 100.
     */
    byte[] speechBuffer;
    byte speechBufferPos;
    long[] speechBufferSum;
    /**
     * Number of completed 100-frame blocks. ProcessBuffer uses it to space out file writes early
     * in the night.
     */
    int total3secbuffers;
    int SAMPLE_RATE_8K = 8000;
    int SAMPLE_RATE_16K = 16000;
    /**
     * Frame length in samples for 30 ms: 8000 * 30 / 1000 = 240, or 480 at 16 kHz. recordAudio
     * recomputes it once the real rate is known.
     */
    int sampleSize = 8000 * 30 / 1000;
    int effectiveSampleRate = SAMPLE_RATE_16K;
    /**
     * While either flag is true, the recording loop zeroes each read, so the alarm or sleep sound
     * is stored as silence.
     */
    boolean mAlarmShowing = false;
    boolean mSleepSoundPlaying = false;
    /**
     * Sensor event timestamps are in nanoseconds. flatUpdateEach is 1 s and becomes 3 s while the
     * phone lies flat.
     */
    private long lastUpdate = 0L;
    private long lastFlatUpdate = 0L;
    private long flatUpdateEach = 1000000000L;
    /**
     * Wall-clock time in ms at which the alarm fires. 0 means no alarm or one that has already
     * fired, and onSensorChanged resets it to 0 before calling ShowAlarm.
     */
    private long alarmTime = 0;
    private Handler mHeadsUpAlarmHandler;
    private Runnable mHeadsUpAlarmTicket;
    /**
     * Static so the alarm-stop paths and the repeating heads-up task see the same values.
     * mHeadsUpAlarmCount counts posts of the alarm notification.
     */
    public static boolean mHeadsUpAlarmContinue = false;
    public static int mHeadsUpAlarmCount = 0;
    /**
     * Movement above which the smart alarm fires at once. It stays at MAX_VALUE, which nothing
     * exceeds, until a ShakesInLastNMinutes check stores its threshold.
     */
    private double mShakeThreshold = Double.MAX_VALUE;
    /**
     * Wall time at the end of the last 100-frame block. ProcessBuffer uses it to decide when to
     * start feeding smartAlarmHelper.
     */
    private long currentMs = System.currentTimeMillis();
    /**
     * alarmKickedIn is set once ShowAlarm runs, and smartAlarmKickedIn once the smart alarm has
     * moved alarmTime forward. Either one stops further smart-alarm checks.
     */
    private boolean alarmKickedIn = false;
    private long lastSmartAlarmCheck = 0;
    private boolean smartAlarmKickedIn = false;
    /**
     * Replaced in InitRecordData by one built with the session start time and the application
     * context.
     */
    private SmartAlarmHelper2 smartAlarmHelper = new SmartAlarmHelper2(8000, 60, NativeTasks.Debug, 0, NativeTasks.ReactContext);
    private float minShake = 0.0f;
    /**
     * Session settings. Except for mScreenOn and mSelectedTags, they are the fields written to the
     * status file by saveServiceStatus.
     */
    private boolean mScreenOn = true;
    private boolean mTrackNoise = true;
    private int mStopHours = 10;
    private int mSnoozeTime = 9;
    private int mTrackingMethod = 0;
    private int mSmartAlarmWindow = 0;
    private String mSelectedTags = "";
    private String mRingtoneUrl = "";
    private int mNoiseMode = 0;
    /**
     * startTimeSec is startTimeMs divided by 1000. It names the TrackingFile and is the request
     * code of the backup alarm.
     */
    private long startTimeMs = 0L;
    private int startTimeSec = 0;
    /**
     * Previous accelerometer axes and the last movement value. sensorFirstTime forces the first
     * diff to 0, since there is no earlier reading to compare.
     */
    private float last_x = 0.0f;
    private float last_y = 0.0f;
    private float last_z = 0.0f;
    private float last_diff = 0.0f;
    private boolean sensorFirstTime = true;

    /**
     * Only AC, USB or wireless count as plugged. A missing extra (-1) or 0, which means running on
     * battery, gives false.
     */
    static public boolean isPlugged(int plugged) {
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

    /**
     * Returns "" for null or empty input; "calculator" becomes "Calculator".
     */
    static String CapitalizeFirstLetter(String str) {
        return (str == null || str.length() == 0) ? "" : str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public void onCreate() {
        self = this;
    }

    /**
     * Either restores a session after a restart or starts a new one from the intent extras. Then
     * it registers listeners and receivers, goes to the foreground, and starts the recording loop.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean keepScreenOn;
        this.startTimeMs = System.currentTimeMillis();
        mHeadsUpAlarmContinue = false;
        mHeadsUpAlarmCount = 0;
        // A null intent, or one without track_noise, is taken as a restart: settings come back
        // from the status file and mScreenOn starts false.
        if (intent == null || !intent.hasExtra("track_noise")) {
            this.mScreenOn = false;
            // The fields, in saveServiceStatus order:
            // trackNoise|alarmTime|screenOn|startTimeMs|stopHours|noiseMode|smartAlarmWindow|ringtoneUrl|trackingMethod|snoozeTime.
            // The pipe is escaped because split takes a regex.
            String[] split = loadServiceStatus().split("\\|");
            // When too few fields are found, for instance with no status file, the defaults stay
            // and startTimeMs remains the current time.
            if (split.length >= 9) {
                this.mTrackNoise = split[0].equals("1");
                this.alarmTime = Long.parseLong(split[1]);
                keepScreenOn = split[2].equals("1");
                this.startTimeMs = Long.parseLong(split[3]);
                this.mStopHours = Integer.parseInt(split[4]);
                this.mNoiseMode = Integer.parseInt(split[5]);
                this.mSmartAlarmWindow = Integer.parseInt(split[6]);
                this.mRingtoneUrl = split[7];
                this.mTrackingMethod = Integer.parseInt(split[8]);
                this.mSnoozeTime = Integer.parseInt(split[9]);
                // Noise modes outside 0..3 fall back to 0 before they reach api.isSpeech.
                if (this.mNoiseMode < 0 || this.mNoiseMode > 3) {
                    this.mNoiseMode = 0;
                }
            } else {
                keepScreenOn = false;
            }
            // afterStartTimeInit must run first because it creates trackingFile. The count that
            // AppendEmptyRecords returns is appended to data/interruptions as "epochSeconds
            // count".
            afterStartTimeInit();
            int interruptions = this.trackingFile.AppendEmptyRecords(self.getApplicationContext());
            saveInternal(new File(self.getApplicationContext().getFilesDir() + File.separator + "data" + File.separator + "interruptions"), ((System.currentTimeMillis() / 1000) + " " + interruptions) + "\n", true);
        } else {
            // A new session starts with the JNI voice detector reset.
            this.api.resetVad();
            keepScreenOn = intent.getBooleanExtra("screen_on", false);
            this.mTrackNoise = intent.getBooleanExtra("track_noise", false);
            this.mStopHours = intent.getIntExtra("stop_hours", 10);
            this.mSnoozeTime = intent.getIntExtra("snooze_time", 9);
            this.mTrackingMethod = intent.getIntExtra("tracking_method", 0);
            this.mSmartAlarmWindow = intent.getIntExtra("smart_alarm_window", 0);
            this.mSelectedTags = intent.getStringExtra("selected_tags");
            this.mRingtoneUrl = intent.getStringExtra("ringtone_url");
            this.mNoiseMode = intent.getIntExtra("noise_mode", 0);
            if (this.mNoiseMode < 0 || this.mNoiseMode > 3) {
                this.mNoiseMode = 0;
            }
            // The alarm is set only when both extras are present. With the -1 defaults, alarmTime
            // keeps its previous value, which is 0 in a new service.
            int alarm_hour = intent.getIntExtra("alarm_hour", -1);
            int alarm_minute = intent.getIntExtra("alarm_minute", -1);
            // For example, started at 23:30 with 07:00: today's 07:00 is already past, so one
            // 86400000 ms step gives tomorrow's 07:00. MILLISECOND is not cleared, so it keeps the
            // current millisecond.
            if (alarm_hour >= 0 && alarm_minute >= 0) {
                Calendar instance = Calendar.getInstance();
                instance.set(Calendar.HOUR_OF_DAY, alarm_hour);
                instance.set(Calendar.MINUTE, alarm_minute);
                instance.set(Calendar.SECOND, 0);
                this.alarmTime = instance.getTimeInMillis();
                // Moves the alarm forward a day at a time until it is in the future. Adding
                // 86400000 ms can land an hour off across a DST change, so the hour is put back
                // after each step; where it wrapped past midnight (23 versus 0) that hour lies on
                // the neighbouring day.
                while (this.alarmTime < System.currentTimeMillis()) {
                    this.alarmTime += 86400000;
                    instance.setTimeInMillis(this.alarmTime);
                    int hour = instance.get(Calendar.HOUR_OF_DAY);
                    if (hour != alarm_hour) {
                        instance.set(Calendar.HOUR_OF_DAY, alarm_hour);
                        if (alarm_hour - hour > 10) instance.add(Calendar.DATE, -1);
                        if (alarm_hour - hour < -10) instance.add(Calendar.DATE, 1);
                        this.alarmTime = instance.getTimeInMillis();
                    }
                }
            }
            // Saved before tracking starts so that a restart can rebuild the session. alarmTime is
            // written after the move into the future.
            saveServiceStatus((this.mTrackNoise ? "1" : "0") + "|" + this.alarmTime + "|" + (!keepScreenOn ? "0" : "1") + "|" + this.startTimeMs + "|" + this.mStopHours + "|" + this.mNoiseMode + "|" + this.mSmartAlarmWindow + "|" + this.mRingtoneUrl + "|" + this.mTrackingMethod + "|" + this.mSnoozeTime);
            afterStartTimeInit();
        }
        this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // A stop request cancels any alarm notification and stops the loop. The onStop event is
        // emitted only when the intent carries emitOnStop set to true.
        this.receiverStopTracking = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TrackingService.mHeadsUpAlarmContinue = false;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
                try {
                    notificationManager.cancel(NotificationReceiver.NOTIFICATION_ALARM_ID);
                } catch (Exception unused) {
                }
                StopTracking(intent.hasExtra("emitOnStop") ? intent.getBooleanExtra("emitOnStop", false) : false);
            }
        };
        localBroadcastManager.registerReceiver(this.receiverStopTracking, new IntentFilter("STOP_TRACKING"));
        // Stopping the alarm always emits onStop. Clearing mAlarmShowing first means the recorder
        // no longer zeroes its reads.
        this.receiverAlarmStop = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TrackingService.mHeadsUpAlarmContinue = false;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
                try {
                    notificationManager.cancel(NotificationReceiver.NOTIFICATION_ALARM_ID);
                } catch (Exception unused) {
                }
                TrackingService.this.mAlarmShowing = false;
                StopTracking(true);
            }
        };
        localBroadcastManager.registerReceiver(this.receiverAlarmStop, new IntentFilter("ALARM_STOP"));
        this.receiverAlarmSnooze = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AlarmSnooze(context);
            }
        };
        localBroadcastManager.registerReceiver(this.receiverAlarmSnooze, new IntentFilter("ALARM_SNOOZE"));
        // Records whether a sleep sound is playing; while it is, recorded audio is replaced by
        // zeros.
        this.receiverSleepSoundStatus = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TrackingService.this.mSleepSoundPlaying = intent.getBooleanExtra("playing", false);
            }
        };
        localBroadcastManager.registerReceiver(this.receiverSleepSoundStatus, new IntentFilter("SLEEP_SOUND_STATUS"));
        // Localized text with {APP_NAME} substituted. Passing true adds the STOP action to the
        // notification.
        Notification notification = GetPermanentNotification(Localization.Get("NT_TRACKING_SLEEP", getApplicationContext()).replace("{APP_NAME}", "Sleep " + CapitalizeFirstLetter("calculator")), true);
        // From Android R the service declares the microphone foreground type along with the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(this.PERMANENT_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(this.PERMANENT_NOTIFICATION_ID, notification);
        }
        // Default accelerometer at SENSOR_DELAY_NORMAL. onSensorChanged thins
        // the events out further, to one every 200 ms.
        this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        // Sets minShake to 1000 only when it is still 0.
        if (this.minShake == 0.0f) {
            this.minShake = 1000.0f;
        }
        // Set before recordAudio, because the recording loop and the timer task exit as soon as
        // they read false.
        this.mShouldContinue = true;
        IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        // SCREEN_ON resends the last movement value at once so JS has a current value. Any other
        // or unreadable action simply flips mScreenOn.
        this.receiverScreenOnOff = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    if (action != null && (action.equals("android.intent.action.SCREEN_ON") || action.equals("android.intent.action.SCREEN_OFF"))) {
                        TrackingService.this.mScreenOn = intent.getAction().equals("android.intent.action.SCREEN_ON");
                        if (TrackingService.this.mScreenOn) {
                            SendOnShake(TrackingService.this.last_diff);
                        }
                    } else {
                        TrackingService.this.mScreenOn = !TrackingService.this.mScreenOn;
                    }
                } catch (Exception unused) {
                    TrackingService.this.mScreenOn = !TrackingService.this.mScreenOn;
                }
                Log.i("sc24", "receiverScreenOnOff: " + TrackingService.this.mScreenOn);
            }
        };
        registerReceiver(this.receiverScreenOnOff, intentFilter);
        // Takes the current airplane state now; the receiver then emits onModes only on a change.
        is_airplane_mode = isAirplaneMode();
        this.receiverAirplaneMode = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isAirplaneMode = TrackingService.this.isAirplaneMode();
                if (TrackingService.is_airplane_mode != isAirplaneMode) {
                    TrackingService.is_airplane_mode = isAirplaneMode;
                    TrackingService.this.emitOnMode();
                }
            }
        };
        registerReceiver(this.receiverAirplaneMode, new IntentFilter("android.intent.action.AIRPLANE_MODE"));
        this.receiverPlugged = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isPlugged = TrackingService.isPlugged(intent.getIntExtra("plugged", -1));
                if (isPlugged != TrackingService.is_plugged) {
                    TrackingService.is_plugged = isPlugged;
                    TrackingService.this.emitOnMode();
                }
            }
        };
        // BATTERY_CHANGED is sticky, so registerReceiver returns the current battery intent, and
        // is_plugged starts from the present state.
        is_plugged = isPlugged(registerReceiver(this.receiverPlugged, new IntentFilter("android.intent.action.BATTERY_CHANGED")).getIntExtra("plugged", -1));
        // Sends the starting values of all three mode flags to JS.
        emitOnMode();
        // The dim screen wake lock is only taken when screen_on was asked for. It is released
        // in StopTracking.
        if (keepScreenOn) {
            try {
                PowerManager.WakeLock newWakeLock = ((PowerManager) getSystemService(Service.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "sleepcalculator:sleeprecording2");
                this.mWakeLock2 = newWakeLock;
                if (newWakeLock != null) {
                    newWakeLock.acquire();
                }
            } catch (NullPointerException unused) {
            }
        }
        // Runs after alarmTime is final for this start; it does nothing when no alarm is set.
        SetupSecondaryAlarm();
        // The first line of the track data is a header "tags:method:0". InitRecordData keeps an
        // existing builder, so this header survives.
        this.pendingTrackData = new StringBuilder();
        this.pendingTrackData.append(this.mSelectedTags + ":" + this.mTrackingMethod + ":0\n");
        recordAudio();
        // START_STICKY lets the system restart the service with a null intent, which takes the
        // restore branch above.
        return START_STICKY;
    }

    /**
     * Snoozes by moving alarmTime to now plus mSnoozeTime minutes (9 gives 540000 ms).
     * onSensorChanged then fires it again. The heads-up loop stops and recorded audio is no longer
     * zeroed.
     */
    void AlarmSnooze(Context context) {
        mHeadsUpAlarmContinue = false;
        try {
            ((NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE)).cancel(NotificationReceiver.NOTIFICATION_ALARM_ID);
        } catch (Exception unused) {
        }
        this.mAlarmShowing = false;
        this.alarmTime = System.currentTimeMillis() + (this.mSnoozeTime * 60 * 1000);
        Toast.makeText(context, Localization.Get("NT_SNOOZED_FOR_N_MINUTES", context).replace("{N}", String.valueOf(this.mSnoozeTime)), Toast.LENGTH_SHORT).show();
    }

    /**
     * Swaps the ongoing notification for one with no STOP action while AfterStop finishes the
     * file.
     */
    void UpdatePermanentNotification() {
        Notification notification = GetPermanentNotification("Processing sleep data..", false);
        try {
            ((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE)).notify(this.PERMANENT_NOTIFICATION_ID, notification);
        } catch (Exception unused) {
        }
    }

    void RemovePermanentNotification() {
        try {
            ((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE)).cancel(this.PERMANENT_NOTIFICATION_ID);
        } catch (Exception unused) {
        }
    }

    /**
     * Runs on the recording thread or timer thread once the loop has ended. FinishTracking
     * receives the unsaved lines. Deleting the status file stops a later restart from resuming. JS
     * gets result -2 with whether the file exists, and the notification is removed last.
     */
    void AfterStop() {
        UpdatePermanentNotification();
        boolean fileexists = this.trackingFile.FinishTracking(getApplicationContext(), this.pendingTrackData.toString());
        removeServiceStatusFile();
        this.sensorManager.unregisterListener(this.self);
        emitRecordAudio(-2, fileexists);
        this.self.stopSelf();
        CPUWakeLock(false);
        this.api.resetVad();
        stopLoopPlayer();
        RemovePermanentNotification();
    }

    void stopLoopPlayer() {
        try {
            NativeTasks.StopSleepSound();
        } catch (Exception unused) {
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Returns null, so the service cannot be bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Empty; all cleanup is done in StopTracking and AfterStop.
     */
    @Override
    public void onDestroy() {
    }

    /**
     * Returns an existing channel as it is. The names, importance and sound set here therefore
     * apply only when the channel is created for the first time.
     */
    static NotificationChannel CreateNotificationChannelIfNeeded(String channelId, Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
        if (notificationChannel == null) {
            String channelName = "Sleep " + CapitalizeFirstLetter("calculator");
            int importance;
            // Tracking is low importance, and reminders and alarms are high. Any other ID gets the
            // generic name with default importance.
            switch (channelId) {
                case NOTIFICATION_CHANNEL_TRACKING:
                    channelName = "Sleep Tracking";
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
                default:
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
            }
            NotificationChannel newChannel = new NotificationChannel(channelId, channelName, importance);
            switch (channelId) {
                case NOTIFICATION_CHANNEL_TRACKING:
                    newChannel.setDescription("Sleep Tracking service notification");
                    break;
                case NOTIFICATION_CHANNEL_REMINDERS:
                    newChannel.setDescription("Time to go to bed reminders");
                    newChannel.enableLights(true);
                    newChannel.enableVibration(true);
                    newChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    newChannel.setShowBadge(false);
                    break;
                case NOTIFICATION_CHANNEL_ALARMS:
                    newChannel.setDescription("Sleep Tracker wake up alarms");
                    newChannel.enableLights(true);
                    newChannel.enableVibration(true);
                    newChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    newChannel.setShowBadge(false);
                    newChannel.setBypassDnd(true);
                    // Alarm sound from the app's raw resource, played as a notification sound.
                    newChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm), new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                    break;
                default:
                    break;
            }
            notificationManager.createNotificationChannel(newChannel);
            return newChannel;
        }
        return notificationChannel;
    }

    /**
     * Builds the ongoing tracking notification; a tap opens MainActivity. When withStopAction is true
     * it carries a STOP action handled by NotificationReceiver. Request codes 24 and 25 keep its
     * PendingIntents apart from the other notifications.
     */
    Notification GetPermanentNotification(String msg, boolean withStopAction) {
        // From Android S, PendingIntents need FLAG_IMMUTABLE or FLAG_MUTABLE. Below S the flags
        // stay 0, apart from FLAG_CANCEL_CURRENT.
        PendingIntent broadcast;
        Intent intent = new Intent(self, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("notificationid", -24);
        PendingIntent activity = PendingIntent.getActivity(self, 24, intent, PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
        Intent stopIntent = new Intent(self, NotificationReceiver.class);
        stopIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        stopIntent.setAction("STOP");
        stopIntent.putExtra("notificationid", -25);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            broadcast = PendingIntent.getBroadcast(self, 25, stopIntent, 0);
        } else {
            broadcast = PendingIntent.getBroadcast(self, 25, stopIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        // From Android O the platform builder is used with the tracking channel. Older versions
        // use NotificationCompat with PRIORITY_LOW in place of channel importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CreateNotificationChannelIfNeeded(NOTIFICATION_CHANNEL_TRACKING, getApplicationContext());
            Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.notification_stop), "STOP", broadcast).build();
            Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_TRACKING).setContentTitle("Sleep " + CapitalizeFirstLetter("calculator")).setSmallIcon(R.drawable.notification).setContentText(msg).setOnlyAlertOnce(true).setContentIntent(activity);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.large_icon));
            if (withStopAction) {
                builder.addAction(action);
            }
            return builder.build();
        }
        NotificationCompat.Action action_compat = new NotificationCompat.Action.Builder(R.drawable.notification_stop, "STOP", broadcast).build();
        NotificationCompat.Builder builder_compat = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_TRACKING).setContentTitle("Sleep " + CapitalizeFirstLetter("calculator")).setContentText(msg).setOnlyAlertOnce(true).setSmallIcon(R.drawable.notification).setPriority(NotificationCompat.PRIORITY_LOW).setContentIntent(activity);
        builder_compat.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.large_icon));
        if (withStopAction) {
            builder_compat.addAction(action_compat);
        }
        return builder_compat.build();
    }

    /**
     * Releases the screen lock and clears mShouldContinue, which makes the loop call AfterStop.
     * Each unregister has its own try, so a receiver that was never registered, or a repeated
     * call, does not skip the rest, since Context.unregisterReceiver throws for an unknown
     * receiver.
     */
    void StopTracking(boolean emitOnStop) {
        PowerManager.WakeLock wakeLock = this.mWakeLock2;
        if (wakeLock != null) {
            wakeLock.release();
            this.mWakeLock2 = null;
        }
        this.mShouldContinue = false;
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(this.self);
        try {
            instance.sendBroadcast(new Intent("WAKEUP_FINISH"));
        } catch (Exception unused) {
        }
        try {
            instance.unregisterReceiver(this.receiverStopTracking);
        } catch (Exception unused2) {
        }
        try {
            instance.unregisterReceiver(this.receiverAlarmStop);
        } catch (Exception unused3) {
        }
        try {
            instance.unregisterReceiver(this.receiverAlarmSnooze);
        } catch (Exception unused4) {
        }
        try {
            instance.unregisterReceiver(this.receiverHeadsUpAlarmStop);
        } catch (Exception unused5) {
        }
        try {
            this.self.unregisterReceiver(this.receiverAirplaneMode);
        } catch (Exception unused6) {
        }
        try {
            this.self.unregisterReceiver(this.receiverPlugged);
        } catch (Exception unused7) {
        }
        try {
            this.self.unregisterReceiver(this.receiverScreenOnOff);
        } catch (Exception unused8) {
        }
        // The backup alarm is cancelled whether or not onStop is emitted.
        RemoveSecondaryAlarm();
        if (emitOnStop) {
            NativeTasks.emitJSEvent("onStop", Arguments.createMap());
        }
    }

    /**
     * Converts startTimeMs to seconds, for example 1700000000123 gives 1700000000. The
     * TrackingFile is keyed by that second value.
     */
    private void afterStartTimeInit() {
        this.startTimeSec = (int) (this.startTimeMs / 1000);
        this.trackingFile = new TrackingFile((int) (this.startTimeMs / 1000));
    }

    /**
     * Returns the file as a single line: loadInternalFile ends each line with a newline, and those
     * are removed here.
     */
    public String loadServiceStatus() {
        verifyFolder("data", getApplicationContext());
        return loadInternalFile(new File(getApplicationContext().getFilesDir() + File.separator + "data" + File.separator + "runningservice")).replace("\n", "");
    }

    public void saveServiceStatus(String status) {
        verifyFolder("data", getApplicationContext());
        saveInternal(new File(getApplicationContext().getFilesDir() + File.separator + "data" + File.separator + "runningservice"), status);
    }

    void removeServiceStatusFile() {
        verifyFolder("data", getApplicationContext());
        File file = new File(getApplicationContext().getFilesDir() + File.separator + "data" + File.separator + "runningservice");
        if (file.exists()) {
            file.delete();
        }
    }

    // Reads the file's non-empty lines, each followed by a newline
    public static String loadInternalFile(File file) {
        // Stays empty when the file is missing or reading it throws; the exception is only logged.
        String result = "";
        if (file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.length() > 0) {
                        sb.append(line);
                        sb.append("\n");
                    }
                }
                result = sb.toString();
                reader.close();
                return result;
            } catch (Exception e) {
                Log.i("sc24", e.toString());
            }
        }
        return result;
    }

    static void saveInternal(File file, String data) {
        saveInternal(file, data, false);
    }

    /**
     * Without append, an existing file is deleted before writing. Errors are logged and never
     * reported to the caller.
     */
    static void saveInternal(File file, String data, boolean append) {
        try {
            if (!append && file.exists()) {
                file.delete();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file, append);
            new PrintStream(fileOutputStream).print(data);
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            Log.i("sc24", e.toString());
        } catch (IOException e) {
            Log.i("sc24", e.toString());
        }
    }

    // Backup alarm one minute after the wake up time, in case the service gets killed
    void SetupSecondaryAlarm() {
        // Does nothing when the alarms folder cannot be made or no alarm is set. The marker file
        // named by startTimeMs is what RemoveSecondaryAlarm later deletes.
        if (!verifyFolder(ALARM_FOLDER, self)) {
            return;
        }
        if (this.alarmTime == 0L) {
            return;
        }
        try {
            File file = new File(self.getApplicationContext().getFilesDir() + File.separator + ALARM_FOLDER + File.separator + this.startTimeMs);
            if (!file.exists()) {
                file.createNewFile();
            }
            Context applicationContext = self.getApplicationContext();
            AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(applicationContext, NotificationReceiver.class);
            intent.putExtra("alarmid", this.startTimeMs);
            intent.putExtra("ringtoneurl", this.mRingtoneUrl);
            // It fires at alarmTime + 60000 ms. The request code startTimeSec has to match the one
            // RemoveSecondaryAlarm uses, or the cancel misses.
            alarmManager.set(AlarmManager.RTC_WAKEUP, this.alarmTime + 60000L, PendingIntent.getBroadcast(applicationContext, this.startTimeSec, intent, PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0)));
        } catch (Exception unused) {
        }
    }

    /**
     * PendingIntent matching ignores extras, so an intent with no extras, the same component and
     * request code startTimeSec finds the alarm set by SetupSecondaryAlarm.
     */
    void RemoveSecondaryAlarm() {
        if (verifyFolder(ALARM_FOLDER, self)) {
            try {
                File file = new File(self.getApplicationContext().getFilesDir() + File.separator + ALARM_FOLDER + File.separator + this.startTimeMs);
                if (file.exists()) {
                    file.delete();
                }
                Context applicationContext = self.getApplicationContext();
                ((AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(applicationContext, this.startTimeSec, new Intent(applicationContext, NotificationReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0)));
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Alarm notification that opens WakeUpActivity full screen. With addSnooze it also carries a
     * Snooze action. Stop reuses request code 25, which is shared with the tracking notification's
     * STOP action.
     */
    static Notification GetHeadsUpNotification(Context context, boolean addSnooze, String ringtoneurl) {
        PendingIntent broadcast;
        Intent intent = new Intent(context, WakeUpActivity.class);
        intent.putExtra("ringtoneurl", ringtoneurl);
        // nosnooze is added only when there is no snooze action.
        if (!addSnooze) intent.putExtra("nosnooze", true);
        int stopFlags = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent activity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
        CreateNotificationChannelIfNeeded(NOTIFICATION_CHANNEL_ALARMS, context);
        String alarmTitle = Localization.Get("NT_APP_ALARM", context).replace("{APP_NAME}", "Sleep " + CapitalizeFirstLetter("calculator"));
        String alarmText = Localization.Get("NT_TIME_TO_WAKE_UP", context);
        NotificationCompat.Builder builder_compat = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ALARMS).setSmallIcon(R.drawable.notification_alarm).setContentTitle(alarmTitle).setContentText(alarmText);
        // Maximum priority, alarm category and auto-cancel, together with the full-screen intent
        // below, let the alarm show over other apps or the lock screen.
        builder_compat.setPriority(NotificationCompat.PRIORITY_MAX).setCategory("alarm").setAutoCancel(true);
        builder_compat.setFullScreenIntent(activity, true);
        if (addSnooze) {
            Intent snoozeIntent = new Intent(context, NotificationReceiver.class);
            snoozeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            snoozeIntent.setAction("SNOOZE");
            snoozeIntent.putExtra("notificationid", -26);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                broadcast = PendingIntent.getBroadcast(context, 26, snoozeIntent, 0);
            } else {
                broadcast = PendingIntent.getBroadcast(context, 26, snoozeIntent, PendingIntent.FLAG_IMMUTABLE);
            }
            builder_compat.addAction(new NotificationCompat.Action(R.drawable.notification_snooze, "Snooze", broadcast));
        }
        Intent stopIntent = new Intent(context, NotificationReceiver.class);
        stopIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The action is lowercase "stop", unlike the tracking notification's "STOP". With the same
        // component and request code 25, a different action keeps the two PendingIntents separate.
        stopIntent.setAction("stop");
        stopIntent.putExtra("notificationid", -25);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            stopFlags = 0;
        }
        builder_compat.addAction(new NotificationCompat.Action(R.drawable.notification_stop, "Stop", PendingIntent.getBroadcast(context, 25, stopIntent, stopFlags)));
        return builder_compat.build();
    }

    /**
     * Fires the alarm once: it stops the sleep sound and marks alarmKickedIn so smart-alarm checks
     * stop. A one-second bright wake lock turns the screen on.
     */
    void ShowAlarm() {
        NativeTasks.StopSleepSound();
        this.alarmKickedIn = true;
        PowerManager.WakeLock newWakeLock = ((PowerManager) getSystemService(Service.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SleepCalculator:WakeUpAlarm");
        newWakeLock.acquire(1000);
        this.mAlarmShowing = true;
        // From Android Q the alarm is a repeated full-screen notification rather than a direct
        // start of WakeUpActivity. new Handler() takes the looper of the calling thread, which is
        // where onSensorChanged runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.mHeadsUpAlarmHandler = new Handler();
            mHeadsUpAlarmContinue = true;
            mHeadsUpAlarmCount = 0;
            final Context applicationContext = getApplicationContext();
            this.mHeadsUpAlarmTicket = new Runnable() {
                @Override
                public void run() {
                    // The flag is checked again after building the notification, so a stop or
                    // snooze that arrives in between prevents the post.
                    if (TrackingService.mHeadsUpAlarmContinue) {
                        TrackingService.mHeadsUpAlarmCount++;
                        Notification newNotification = TrackingService.GetHeadsUpNotification(applicationContext, true, TrackingService.this.mRingtoneUrl);
                        if (TrackingService.mHeadsUpAlarmContinue) {
                            // Run k fires at 1000 + (k - 1) * 26309 ms. Runs 1 to 12 post the
                            // notification, and run 13, at 316708 ms (about 5.3 minutes), snoozes
                            // instead.
                            if (TrackingService.mHeadsUpAlarmCount > 12) {
                                AlarmSnooze(applicationContext);
                                return;
                            }
                            try {
                                ((NotificationManager) applicationContext.getSystemService(Service.NOTIFICATION_SERVICE)).notify(NotificationReceiver.NOTIFICATION_ALARM_ID, newNotification);
                            } catch (Exception unused) {
                            }
                            mHeadsUpAlarmHandler.postDelayed(TrackingService.this.mHeadsUpAlarmTicket, 26309L);
                        }
                    }
                }
            };
            NativeTasks.setdrawoverlockscreeninternal(false);
            this.mHeadsUpAlarmHandler.postDelayed(this.mHeadsUpAlarmTicket, 1000L);
        } else {
            // Before Q, WakeUpActivity.wakeup is set before the activity starts. NEW_TASK is
            // needed to start an activity from a service context.
            long currentTimeMillis = System.currentTimeMillis();
            Intent intent = new Intent(this, WakeUpActivity.class);
            intent.putExtra("ringtoneurl", this.mRingtoneUrl);
            intent.putExtra("ticket", currentTimeMillis);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            WakeUpActivity.wakeup = new WakeUp(this, this.mRingtoneUrl, false, currentTimeMillis);
            startActivity(intent);
        }
        // The primary alarm has fired, so the backup alarm and its marker file are removed.
        newWakeLock.release();
        RemoveSecondaryAlarm();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long currentTime = sensorEvent.timestamp;
            if (currentTime - this.lastUpdate > 200000000 || this.lastUpdate == 0) {
                float x = sensorEvent.values[0];
                float y = sensorEvent.values[1];
                float z = sensorEvent.values[2];
                this.lastUpdate = currentTime;
                // ProcessBuffer only sets reset after copying the shakes. The clear happens here,
                // on the thread that adds to the list, just before the next add.
                if (this.control.reset) {
                    this.control.shakes.clear();
                    this.control.reset = false;
                }
                // Movement is the sum of absolute axis changes, for example (0.1, 9.8, 0.2) to
                // (0.3, 9.6, 0.2) gives 0.2 + 0.2 + 0 = 0.4.
                float diff = Math.abs(x - this.last_x) + Math.abs(y - this.last_y) + Math.abs(z - this.last_z);
                if (this.sensorFirstTime) {
                    this.sensorFirstTime = false;
                    diff = 0.0f;
                }
                this.control.shakes.add(diff);
                this.last_x = x;
                this.last_y = y;
                this.last_z = z;
                // In tracking method 1, last_diff comes from audio loudness in ProcessBuffer
                // instead.
                if (this.mTrackingMethod == 0) {
                    this.last_diff = diff;
                }
                if (this.mScreenOn && this.mTrackingMethod == 0) {
                    SendOnShake(diff);
                }
                if (this.mScreenOn) {
                    // Runs only while the screen is on, every flatUpdateEach ns. acos(z / |g|) is
                    // the tilt from face-up, so x = y = 0 and z = 9.81 gives 0 degrees, which
                    // counts as flat. Flat means within 25 degrees of face-up or face-down.
                    if (currentTime - this.lastFlatUpdate > this.flatUpdateEach || this.lastFlatUpdate == 0) {
                        this.lastFlatUpdate = currentTime;
                        int inclination = (int) Math.round(Math.toDegrees(Math.acos(z / ((float) Math.sqrt((x * x) + (y * y) + (z * z))))));
                        boolean is_flat_now = inclination < 25 || inclination > 155;
                        if (is_flat_now != is_flat) {
                            is_flat = is_flat_now;
                            this.flatUpdateEach = is_flat_now ? 3000000000L : 1000000000L;
                            emitOnMode();
                        }
                    }
                }
                // The alarm is checked only on these throttled sensor events. alarmTime is set to
                // 0 before ShowAlarm so that it fires once.
                if (this.alarmTime != 0 && System.currentTimeMillis() > this.alarmTime) {
                    this.alarmTime = 0L;
                    ShowAlarm();
                }
            }
        }
    }

    private void SendOnShake(float maxdiff) {
        WritableMap createMap = Arguments.createMap();
        createMap.putDouble("maxdiff", maxdiff);
        NativeTasks.emitJSEvent("onShake", createMap);
    }

    /**
     * result is -1 when the microphone could not start and -2 when the session has finished.
     */
    private void emitRecordAudio(int result, boolean fileexists) {
        WritableMap createMap = Arguments.createMap();
        createMap.putInt("result", result);
        createMap.putBoolean("fileexists", fileexists);
        NativeTasks.emitJSEvent("onRecordAudio", createMap);
    }

    private void emitOnMode() {
        WritableMap createMap = Arguments.createMap();
        createMap.putBoolean("is_airplane_mode", is_airplane_mode);
        createMap.putBoolean("is_flat", is_flat);
        createMap.putBoolean("is_plugged", is_plugged);
        NativeTasks.emitJSEvent("onModes", createMap);
    }

    /**
     * true acquires a partial CPU wake lock with no timeout; false releases it and nulls the
     * field. Release errors are swallowed, and on a Throwable the field is nulled before
     * rethrowing.
     */
    private void CPUWakeLock(boolean lockon) {
        if (lockon) {
            try {
                PowerManager.WakeLock newWakeLock = ((PowerManager) getSystemService(Service.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sleepcalculator:sleeprecording3");
                this.mWakeLock3 = newWakeLock;
                if (newWakeLock != null) {
                    newWakeLock.acquire();
                    return;
                }
                return;
            } catch (Exception unused) {
                return;
            }
        }
        PowerManager.WakeLock wakeLock = this.mWakeLock3;
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception unused2) {
            } catch (Throwable th) {
                this.mWakeLock3 = null;
                throw th;
            }
            this.mWakeLock3 = null;
        }
    }

    /**
     * Recording uses the microphone when noise tracking or tracking method 1 (loudness) needs it.
     * Otherwise a timer feeds silent 30 ms frames through the same ProcessBuffer path.
     */
    void recordAudio() {
        this.firstError = true;
        CPUWakeLock(true);
        if (this.mTrackNoise || this.mTrackingMethod != 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                    TrackingService.this.effectiveSampleRate = TrackingService.this.SAMPLE_RATE_16K;
                    // Tries 16 kHz first. getMinBufferSize returns a negative error code for an
                    // unsupported rate, so it falls back to 8 kHz. Last of all it uses 8000 * 2 =
                    // 16000 bytes, one second of 16-bit mono at 8 kHz.
                    int minBufferSize = AudioRecord.getMinBufferSize(TrackingService.this.effectiveSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    if (minBufferSize <= 0) {
                        TrackingService.this.effectiveSampleRate = TrackingService.this.SAMPLE_RATE_8K;
                        minBufferSize = AudioRecord.getMinBufferSize(TrackingService.this.effectiveSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        if (minBufferSize <= 0) {
                            minBufferSize = TrackingService.this.SAMPLE_RATE_8K * 2;
                        }
                    }
                    // Frame size is 30 ms at the chosen rate: 480 samples at 16 kHz, 240 at 8 kHz.
                    // The buffer holds minBufferSize / 2 shorts, since each sample is two bytes.
                    TrackingService.this.sampleSize = (TrackingService.this.effectiveSampleRate * 30) / 1000;
                    TrackingService.this.audioBuffer = new short[minBufferSize / 2];
                    AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, TrackingService.this.effectiveSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                    // Any other state means the microphone is
                    // unavailable, so tracking stops, JS gets result -1 and the service ends as
                    // after a stop.
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        TrackingService.this.emitRecordAudio(-1, false);
                        TrackingService.this.StopTracking(true);
                        audioRecord.release();
                        TrackingService.this.AfterStop();
                        return;
                    }
                    try {
                        // The noise suppressor and gain control are used only where the device has
                        // them; any failure to create or enable them is ignored.
                        if (NoiseSuppressor.isAvailable()) {
                            NoiseSuppressor ns = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                            if (ns != null) {
                                ns.setEnabled(true);
                            }
                        }
                    } catch (Exception unused) {
                    }
                    try {
                        if (AutomaticGainControl.isAvailable()) {
                            AutomaticGainControl agc = AutomaticGainControl.create(audioRecord.getAudioSessionId());
                            if (agc != null) {
                                agc.setEnabled(true);
                            }
                        }
                    } catch (Exception unused2) {
                    }
                    // A failed start takes the same route as a failed initialisation: result -1,
                    // StopTracking, release, and AfterStop.
                    try {
                        audioRecord.startRecording();
                    } catch (Exception unused3) {
                        TrackingService.this.emitRecordAudio(-1, false);
                        TrackingService.this.StopTracking(true);
                        audioRecord.release();
                        TrackingService.this.AfterStop();
                        return;
                    }
                    // InitRecordData needs audioBuffer and effectiveSampleRate already set, so it
                    // runs only once the microphone is recording.
                    TrackingService.this.InitRecordData();
                    while (TrackingService.this.mShouldContinue) {
                        try {
                            // read returns a negative error code on failure. With a negative
                            // length IsAllZeros checks nothing and returns true, so failed reads
                            // count as microphone failures too and are not processed.
                            TrackingService.this.numberOfShort = audioRecord.read(TrackingService.this.audioBuffer, 0, TrackingService.this.audioBuffer.length);
                            if (TrackingService.this.IsAllZeros(TrackingService.this.audioBuffer, TrackingService.this.numberOfShort)) {
                                TrackingService.this.MicFailedCount++;
                                if (TrackingService.this.MicFailedCount == TrackingService.this.MaxMicFailedCount) {
                                    TrackingService.this.trackingFile.UpdateMicFailedFlag(TrackingService.this.getApplicationContext(), true);
                                }
                            }
                            if (TrackingService.this.numberOfShort > 0) {
                                if (TrackingService.this.mAlarmShowing || TrackingService.this.mSleepSoundPlaying) {
                                    for (int i = 0; i < TrackingService.this.numberOfShort; i++) {
                                        TrackingService.this.audioBuffer[i] = 0;
                                    }
                                }
                                TrackingService.this.ProcessBuffer();
                            }
                        } catch (Exception e) {
                            TrackingService.this.LogToTemp("exception 2: " + e.toString());
                            if (TrackingService.this.firstError) {
                                Bugsnag.notify(e);
                                TrackingService.this.firstError = false;
                            }
                            Log.i("sc24", e.toString());
                        }
                    }
                    // When the loop ends after StopTracking, this thread releases the recorder and
                    // runs AfterStop.
                    audioRecord.stop();
                    audioRecord.release();
                    TrackingService.this.AfterStop();
                }
            }).start();
        } else {
            // Without the microphone the rate is 8 kHz, and both the frame and the buffer are 240
            // samples. Setting numberOfShort to 240 therefore fills exactly one frame per tick.
            this.effectiveSampleRate = this.SAMPLE_RATE_8K;
            this.sampleSize = ((this.effectiveSampleRate * 30) / 1000);
            this.audioBuffer = new short[this.sampleSize];
            InitRecordData();
            final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
            // Fixed rate of 30 ms, starting after 30 ms, so 100 ticks make a block of about 3 s.
            // When stopped, the task cancels itself, shuts the executor down and calls AfterStop.
            this.scheduledFuture = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if (!TrackingService.this.mShouldContinue) {
                        LogToTemp("after stop");
                        TrackingService.this.scheduledFuture.cancel(false);
                        scheduler.shutdown();
                        TrackingService.this.AfterStop();
                        return;
                    }
                    LogToTemp("process buffer");
                    TrackingService.this.numberOfShort = 240;
                    for (int i = 0; i < TrackingService.this.numberOfShort; i++) {
                        TrackingService.this.audioBuffer[i] = 0;
                    }
                    try {
                        TrackingService.this.ProcessBuffer();
                    } catch (Exception e) {
                        TrackingService.this.LogToTemp("exception 1: " + e.toString());
                        if (TrackingService.this.firstError) {
                            Bugsnag.notify(e);
                            TrackingService.this.firstError = false;
                        }
                        Log.i("sc24", e.toString());
                    }
                }
            }, 30L, 30L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Only the first len entries are checked, and a len of 0 or less returns true.
     */
    private boolean IsAllZeros(short[] sbuffer) {
        return IsAllZeros(sbuffer, sbuffer.length);
    }

    private boolean IsAllZeros(short[] sbuffer, int len) {
        for (int i = 0; i < len; i++) {
            if (sbuffer[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resets every per-session counter and buffer before the first frame. recordBuffer is sized
     * from the frame length and the read length, and snoringBuffer and smartAlarmHelper always
     * work at 8 kHz.
     */
    void InitRecordData() {
        this.recordBuffer = new RecordBuffer(this.sampleSize, this.audioBuffer.length);
        this.MicFailedCount = 0;
        this.speechBuffer = new byte[100];
        this.speechBufferSum = new long[100];
        this.speechBufferPos = (byte) 0;
        if (this.pendingTrackData == null) {
            this.pendingTrackData = new StringBuilder();
        }
        this.pendingTrackDataCount = 0;
        this.total3secbuffers = 0;
        this.snoringBuffer = new SnoringBuffer(this.SAMPLE_RATE_8K, 10);
        this.alarmKickedIn = false;
        this.lastSmartAlarmCheck = 0L;
        this.mShakeThreshold = Double.MAX_VALUE;
        this.smartAlarmKickedIn = false;
        this.smartAlarmHelper = new SmartAlarmHelper2(this.SAMPLE_RATE_8K, 60, NativeTasks.Debug, this.startTimeSec, getApplicationContext());
    }

    /**
     * Adds the latest read to recordBuffer, then handles each whole 30 ms frame in turn: voice
     * check, 8 kHz copy to snoringBuffer, smart-alarm data, and a per-frame record. Every 100
     * frames it queues three track lines. Afterwards a full snoringBuffer may be saved as a clip.
     */
    void ProcessBuffer() {
        this.recordBuffer.add(this.audioBuffer, this.numberOfShort);
        LogToTemp("record buffer length " + this.recordBuffer.length());
        while (this.recordBuffer.length() >= this.sampleSize) {
            short[] sample = this.recordBuffer.nextFullSample(this.sampleSize);
            byte speech;
            // Without noise tracking and in method 0 there is no voice check; speech is 0 and the
            // frame is used as read.
            if (!this.mTrackNoise && this.mTrackingMethod == 0) {
                speech = 0;
            } else {
                IsSpeechResult speechResult = this.api.isSpeech(sample, this.effectiveSampleRate, this.mNoiseMode);
                speech = (byte) speechResult.result;
                if (this.effectiveSampleRate != this.SAMPLE_RATE_8K) {
                    // keep an 8 kHz buffer: the downsampled one from the VAD, or silence of the same length
                    if (IsAllZeros(sample)) {
                        // For example, 480 samples at 16 kHz give 480 / (16000 / 8000) = 240
                        // zeros.
                        sample = new short[sample.length / (this.effectiveSampleRate / this.SAMPLE_RATE_8K)];
                    } else {
                        sample = speechResult.buffer;
                    }
                }
            }
            this.snoringBuffer.add(sample, sample.length);
            // Smart-alarm data is fed only in method 1, one minute before the decision window
            // opens. With a 30-minute window, feeding starts at 1860000 ms before the alarm and
            // WakeUp is first asked at 1800000 ms.
            if (this.mTrackingMethod == 1 && this.mSmartAlarmWindow > 0 && this.alarmTime > 0L) {
                long untilAlarm = this.alarmTime - this.currentMs;
                if (untilAlarm < (this.mSmartAlarmWindow + 1) * 60 * 1000 && !this.alarmKickedIn && !this.smartAlarmKickedIn) {
                    this.smartAlarmHelper.AddData(sample);
                }
            }
            // Keeps the byte index inside the 100 entries before writing.
            if (this.speechBufferPos >= this.speechBuffer.length) {
                this.speechBufferPos = (byte) (this.speechBuffer.length - 1);
            }
            // In method 1 the loudness of a frame is the sum of the absolute values of its
            // samples.
            if (this.mTrackingMethod == 1) {
                this.speechBufferSum[this.speechBufferPos] = ArraySumUnsigned(sample);
            } else {
                this.speechBufferSum[this.speechBufferPos] = 0L;
            }
            this.speechBuffer[this.speechBufferPos++] = speech;
            int pos = this.speechBufferPos;
            // Every 10 frames (300 ms) in method 1, the loudness of those 10 frames becomes
            // last_diff and is sent as onShake. For example, at pos 20 the sum covers entries 10
            // to 19.
            if (this.mTrackingMethod == 1 && pos >= 10 && pos % 10 == 0) {
                this.last_diff = ArraySum(this.speechBufferSum, pos - 10, 10) * 1.0f;
                SendOnShake(this.last_diff);
            }
            LogToTemp("speechBufferPos: " + (int) this.speechBufferPos + ", speechBuffer.length: " + this.speechBuffer.length);
            // 100 frames of 30 ms are stored as three records of about one second each
            if (this.speechBufferPos >= this.speechBuffer.length) {
                // A block of 100 frames is split 33/33/34. A third counts as speech when its
                // average is above 0.5, so 17 of 33 voiced frames (0.515) gives true and 16 gives
                // false.
                this.total3secbuffers++;
                this.speechBufferPos = 0;
                boolean speech1 = ArrayAvg(this.speechBuffer, 0, 33) > 0.5f;
                boolean speech2 = ArrayAvg(this.speechBuffer, 33, 33) > 0.5f;
                boolean speech3 = ArrayAvg(this.speechBuffer, 66, 34) > 0.5f;
                long sum1 = this.mTrackingMethod == 0 ? 0L : ArraySum(this.speechBufferSum, 0, 33);
                long sum2 = this.mTrackingMethod == 0 ? 0L : ArraySum(this.speechBufferSum, 33, 33);
                // The third sum covers frames 66 to 99, the same frames as the third speech average.
                long sum3 = this.mTrackingMethod == 0 ? 0L : ArraySum(this.speechBufferSum, 66, 34);
                // While the alarm is showing, the loudness values are stored as -1.
                if (this.mAlarmShowing) {
                    sum1 = -1L;
                    sum3 = -1L;
                    sum2 = -1L;
                }
                this.snoringBuffer.addBoolean(speech1);
                this.snoringBuffer.addBoolean(speech2);
                this.snoringBuffer.addBoolean(speech3);
                // The thirds come from a copy of the shakes since the last block. With 14 shakes,
                // third is 4 and twoThirds is 9, giving ranges 0-3, 4-8 and 9-13. An empty range
                // gives 0.
                ArrayList<Float> shakes = new ArrayList<>(this.control.shakes);
                this.control.reset = true;
                int third = (int) Math.floor(shakes.size() / 3.0);
                int twoThirds = (int) Math.floor(shakes.size() * 2.0 / 3.0);
                float shake1 = ArrayMax(shakes, 0, third);
                float shake2 = ArrayMax(shakes, third, twoThirds - third);
                float shake3 = ArrayMax(shakes, twoThirds, shakes.size() - twoThirds);
                try {
                    if (this.pendingTrackData == null) {
                        this.pendingTrackData = new StringBuilder();
                    }
                    // Each third becomes a line "speechFlag|value". The value is the maximum
                    // movement in method 0 and the loudness sum otherwise.
                    this.pendingTrackData.append(speech1 ? 1 : 0);
                    this.pendingTrackData.append("|");
                    if (this.mTrackingMethod == 0) {
                        this.pendingTrackData.append(shake1);
                    } else {
                        this.pendingTrackData.append(sum1);
                    }
                    this.pendingTrackData.append("\n");
                    this.pendingTrackData.append(speech2 ? 1 : 0);
                    this.pendingTrackData.append("|");
                    if (this.mTrackingMethod == 0) {
                        this.pendingTrackData.append(shake2);
                    } else {
                        this.pendingTrackData.append(sum2);
                    }
                    this.pendingTrackData.append("\n");
                    this.pendingTrackData.append(speech3 ? 1 : 0);
                    this.pendingTrackData.append("|");
                    if (this.mTrackingMethod == 0) {
                        this.pendingTrackData.append(shake3);
                    } else {
                        this.pendingTrackData.append(sum3);
                    }
                    this.pendingTrackData.append("\n");
                    this.pendingTrackDataCount++;
                } catch (NullPointerException unused) {
                }
                long currentTimeMillis = System.currentTimeMillis();
                this.currentMs = currentTimeMillis;
                // The smart alarm acts only inside the window before alarmTime, and only once. It
                // fires by setting alarmTime to one second from now, and onSensorChanged then
                // calls ShowAlarm.
                if (this.mSmartAlarmWindow > 0 && this.alarmTime > 0L && this.alarmTime - currentTimeMillis < this.mSmartAlarmWindow * 60 * 1000 && !this.alarmKickedIn && !this.smartAlarmKickedIn) {
                    if (this.mTrackingMethod == 1) {
                        if (this.smartAlarmHelper.WakeUp()) {
                            this.alarmTime = System.currentTimeMillis() + 1000L;
                            this.smartAlarmKickedIn = true;
                        }
                    } else {
                        double threshold = this.mShakeThreshold;
                        // Any third whose movement is above the threshold fires at once.
                        // Otherwise, at most every 90000 ms, a background thread checks the file
                        // and either fires or stores a new threshold.
                        if (!(shake1 > threshold) && !(shake2 > threshold) && !(shake3 > threshold)) {
                            if (currentTimeMillis - this.lastSmartAlarmCheck > 90000L) {
                                this.lastSmartAlarmCheck = currentTimeMillis;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ShakesResult result = TrackingFile.ShakesInLastNMinutes(TrackingService.this.getApplicationContext(), TrackingService.this.startTimeSec, -1, 1.5f);
                                            if (result.result) {
                                                if (!TrackingService.this.alarmKickedIn) {
                                                    TrackingService.this.alarmTime = System.currentTimeMillis() + 1000L;
                                                    TrackingService.this.smartAlarmKickedIn = true;
                                                    TrackingFile.LogLastNSec(TrackingService.this.getApplicationContext(), TrackingService.this.startTimeSec, 60, TrackingService.this.pendingTrackData.toString(), TrackingService.this.mTrackingMethod);
                                                }
                                            } else {
                                                TrackingService.this.mShakeThreshold = result.threshold;
                                            }
                                        } catch (Exception e) {
                                            Log.i("sc24", e.toString());
                                        }
                                    }
                                }).start();
                            }
                        } else {
                            this.alarmTime = System.currentTimeMillis() + 1000L;
                            this.smartAlarmKickedIn = true;
                            TrackingFile.LogLastNSec(getApplicationContext(), this.startTimeSec, 60, this.pendingTrackData.toString(), this.mTrackingMethod);
                        }
                    }
                }
                int maxCountBeforeSaving;
                // Writes start often and then slow down: the limit is 1 + floor(total / 3) blocks,
                // so block 1 gives 1, block 7 gives 3 and block 26 gives 9. From block 27 the
                // limit is a fixed 10.
                if (this.total3secbuffers < 27) {
                    maxCountBeforeSaving = 1 + (int) Math.floor(this.total3secbuffers / 3.0f);
                } else {
                    maxCountBeforeSaving = 10;
                }
                LogToTemp("maxCountBeforeSaving: " + maxCountBeforeSaving);
                if (this.pendingTrackDataCount >= maxCountBeforeSaving) {
                    // The buffer is swapped here, on the thread that appends to it, and the writer
                    // thread gets the text taken out, so no record falls between copy and swap.
                    final String trackData = this.pendingTrackData.toString();
                    this.pendingTrackData = new StringBuilder();
                    this.pendingTrackDataCount = 0;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                TrackingService.this.LogToTemp("isFinished: " + TrackingService.this.trackingFile.isFinished());
                                // Once FinishTracking has run, no further writes are made.
                                if (!TrackingService.this.trackingFile.isFinished()) {
                                    TrackingService.this.LogToTemp("pendingTrackData: " + trackData.length());
                                    TrackingService.this.trackingFile.AppendToTrackFile(TrackingService.this.getApplicationContext(), trackData);
                                }
                            } catch (Exception e) {
                                TrackingService.this.LogToTemp("exception 3: " + e.toString());
                                if (TrackingService.this.firstError) {
                                    Bugsnag.notify(e);
                                    TrackingService.this.firstError = false;
                                }
                            }
                        }
                    }).start();
                }
            }
        }
        // When snoringBuffer is full, a clip is saved if it has 3 or more voiced entries, named
        // "<epochSeconds>_<voiceCount>.raw". The buffer is cleared in either case.
        if (this.snoringBuffer.isFull()) {
            int voiceCount = this.snoringBuffer.getVoiceCount();
            LogToTemp("snoringBuffer: " + this.snoringBuffer.length() + ", voicecount: " + voiceCount);
            long nowSec = System.currentTimeMillis() / 1000L;
            if (voiceCount >= 3) {
                final byte[] snoringData = this.snoringBuffer.getBuffer();
                final String audioFileName = nowSec + "_" + voiceCount + ".raw";
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TrackingService.this.trackingFile.isFinished()) {
                                TrackingService.saveAudioData(audioFileName, TrackingService.this.trackingFile.getAudioFolder(), snoringData, TrackingService.this.self);
                            }
                        } catch (Exception e) {
                            TrackingService.this.LogToTemp("exception 4: " + e.toString());
                            if (TrackingService.this.firstError) {
                                Bugsnag.notify(e);
                                TrackingService.this.firstError = false;
                            }
                        }
                    }
                }).start();
            }
            this.snoringBuffer.clear();
            // With no pending alarm, tracking stops after mStopHours; 10 hours means 36000 s since
            // startTimeSec.
            if (this.alarmTime == 0L && nowSec - this.startTimeSec > this.mStopHours * 60 * 60) {
                LogToTemp("Stop Tracking");
                StopTracking(true);
            }
        }
    }

    /**
     * Average of length entries from start. A length of 0 gives 0 instead of dividing by zero.
     */
    public static float ArrayAvg(byte[] speechBuffer, int start, int length) {
        if (length == 0) {
            return 0.0f;
        }
        float sum = 0.0f;
        for (int i = start; i < start + length; i++) {
            sum += speechBuffer[i];
        }
        return sum / length;
    }

    /**
     * Sums length entries from start without range checks; callers use ranges within 0..99. A
     * length of 0 gives 0.
     */
    public static long ArraySum(long[] speechBuffer, int start, int length) {
        if (length == 0) {
            return 0L;
        }
        long sum = 0;
        for (int i = start; i < start + length; i++) {
            sum += speechBuffer[i];
        }
        return sum;
    }

    /**
     * Each sample is widened to int before Math.abs, so -32768 adds 32768 rather than staying
     * negative as a short would.
     */
    public static long ArraySumUnsigned(short[] buffer) {
        long sum = 0;
        for (short s : buffer) {
            sum += Math.abs((int) s);
        }
        return sum;
    }

    /**
     * max starts at 0, so negative values never win. Indices past the list end are skipped. The
     * result is rounded to four decimals, for example 1.234567 gives 1.2346.
     */
    private float ArrayMax(ArrayList<Float> buffer, int start, int length) {
        if (length == 0) {
            return 0.0f;
        }
        int size = buffer.size();
        float max = 0.0f;
        if (size == 0) {
            return 0.0f;
        }
        for (int i = start; i < start + length; i++) {
            if (i < size) {
                try {
                    if (buffer.get(i).floatValue() > max) {
                        max = buffer.get(i).floatValue();
                    }
                } catch (Exception unused) {
                }
            }
        }
        return Math.round(max * 10000.0f) / 10000.0f;
    }

    /**
     * The i == start test replaces the starting 0 with the first value in range. When start is
     * past the list end, the result stays 0.
     */
    private float ArrayMin(ArrayList<Float> buffer, int start, int length) {
        if (length == 0) {
            return 0.0f;
        }
        float min = 0.0f;
        int size = buffer.size();
        if (size == 0) {
            return 0.0f;
        }
        for (int i = start; i < start + length; i++) {
            if (i < size && (buffer.get(i).floatValue() < min || i == start)) {
                min = buffer.get(i).floatValue();
            }
        }
        return Math.round(min * 10000.0f) / 10000.0f;
    }

    /**
     * True when the folder exists or mkdirs, which also creates parent folders, succeeds.
     */
    public static boolean verifyFolder(String folder, Context context) {
        File file = new File(context.getFilesDir() + File.separator + folder);
        return file.exists() || file.mkdirs();
    }

    /**
     * A new file in data gets wavheader first; every call then appends data. The length field
     * stays as written in the header until updateRawAudioDataLength.
     */
    public static void appendToRawAudio(String fileName, byte[] data, Context context) {
        File file = new File(context.getFilesDir() + File.separator + "data" + File.separator + fileName);
        FileOutputStream fileOutputStream = null;
        try {
            if (!file.exists()) {
                DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(file));
                dataOutputStream.write(wavheader);
                dataOutputStream.close();
            }
            fileOutputStream = new FileOutputStream(file, true);
            fileOutputStream.write(data);
        } catch (Exception e) {
            Log.i("sc24", "appendToRawAudio: " + e.toString());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception unused) {
                }
            }
        }
    }

    /**
     * Writes (file length - header length) at offset 40 as four little-endian bytes. ByteBuffer is
     * big-endian, so the bytes are reversed. For example, 16000 bytes of audio (0x00003E80) are
     * written as 80 3E 00 00.
     */
    public static void updateRawAudioDataLength(String fileName, Context context) {
        try {
            File file = new File(context.getFilesDir() + File.separator + "data" + File.separator + fileName);
            Log.i("sc24", "updateRawAudioDataLength: 1");
            if (file.exists()) {
                Log.i("sc24", "updateRawAudioDataLength: 2");
                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                randomAccessFile.seek(40L);
                byte[] bArr = new byte[4];
                byte[] array = ByteBuffer.allocate(4).putInt(((int) randomAccessFile.length()) - wavheader.length).array();
                for (int i = 0; i < 4; i++) {
                    bArr[i] = array[3 - i];
                }
                randomAccessFile.write(bArr);
                randomAccessFile.close();
            }
        } catch (Exception e) {
            Log.i("sc24", "updateRawAudioDataLength: " + e.toString());
        }
    }

    /**
     * Overwrites trackaudio/<subFolder>/<fileName> with wavheader followed by data. It then
     * creates the empty marker file trackaudio/<subFolder>-raw if it is missing. IOExceptions are
     * ignored.
     */
    public static void saveAudioData(String fileName, String subFolder, byte[] data, Context context) {
        if (verifyFolder(TRACK_AUDIO, context)) {
            StringBuilder sb = new StringBuilder();
            sb.append(TRACK_AUDIO);
            sb.append(File.separator);
            sb.append(subFolder);
            String sb2 = sb.toString();
            if (verifyFolder(sb2, context)) {
                File file = new File(context.getFilesDir() + File.separator + sb2 + File.separator + fileName);
                try {
                    DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(file));
                    dataOutputStream.write(wavheader);
                    dataOutputStream.write(data);
                    dataOutputStream.close();
                    File file2 = new File(context.getFilesDir() + File.separator + TRACK_AUDIO + File.separator + subFolder + "-raw");
                    if (file2.exists()) {
                        return;
                    }
                    file2.createNewFile();
                } catch (IOException unused) {
                }
            }
        }
    }

    boolean isAirplaneMode() {
        // A missing setting reads as 0, which gives false.
        return Settings.System.getInt(getContentResolver(), "airplane_mode_on", 0) != 0;
    }

    /**
     * Accessed from more than one thread. Volatile covers the field references; the list is
     * synchronized, so ProcessBuffer's copy never meets a shake being added.
     */
    class Control {
        /**
         * reset is set by ProcessBuffer and acted on in onSensorChanged, so only the sensor side
         * empties the list.
         */
        public volatile boolean reset = false;
        public volatile List<Float> shakes = Collections.synchronizedList(new ArrayList<>());

        Control() {
        }
    }

    /**
     * Its body is empty, so each call only builds its argument string.
     */
    private void LogToTemp(String logline) {
    }
}
