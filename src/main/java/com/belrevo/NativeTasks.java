/*
 * Gives React Native JavaScript access to the Android side of a sleep-tracking app through
 * @ReactMethod entry points and callbacks: a shared SQLite database, files under the app's files
 * folder, Google sign-in with Drive backup and fitness writes, a foreground tracking service,
 * audio playback, notifications and permission checks. Most entry points gather their data
 * synchronously and answer through one Callback, while the sign-in, Drive and fitness calls answer
 * later from task listeners. Static fields hold state shared beyond any one module instance: the
 * application context, the open database, the pending sign-in callback, the sleep-sound player
 * with its fade-out handler, and the clicked-notification values. Events reach JavaScript through
 * emitJSEvent and reach other components through local broadcasts. The constructor must run before
 * any static helper that reads ReactContext.
 */
package com.belrevo;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class NativeTasks extends ReactContextBaseJavaModule {

    /**
     * Stores the application context in the static ReactContext so that static helpers, which can
     * be called without a module instance, reach the same context. Each new module instance
     * overwrites the stored context.
     */
    public NativeTasks(ReactApplicationContext reactContext) {
        super(reactContext);
        ReactContext = getReactApplicationContext();
    }

    /**
     * JavaScript looks this module up under the returned name, as NativeModules.NativeTasks.
     */
    @Override
    public String getName() {
        return "NativeTasks";
    }

    /**
     * Both listener hooks stay empty. React Native's NativeEventEmitter calls addListener and
     * removeListeners on modules that emit events, so the two methods must exist. Events are still
     * sent through emitJSEvent whatever these counts are.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }

    @ReactMethod
    public void showtoast(String message){
        Toast.makeText(getReactApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Gathers all start-up state for JavaScript in one callback: clock format flags, week start,
     * locale, device name, the saved data file, service state, the last clicked notification, tags
     * and version from the database, several file flags, sleep-sound state, a sample formatted
     * date and the launch arguments. The callback arguments are positional, so adding, removing or
     * reordering one must be matched on the JavaScript side.
     */
    @ReactMethod
    public void initialload(boolean debug, int testdateepoch, Callback callback){
        Debug = debug;

        Calendar c = Calendar.getInstance();
        int firstDayOfWeek = c.getFirstDayOfWeek();
        boolean mondayFirst = firstDayOfWeek == Calendar.MONDAY;

        // The current time is formatted with the locale's short time pattern and then searched for
        // AM/PM markers. For example, "7:05 pm" sets the am/pm and lower-case flags, while "19:05"
        // leaves all three flags false.
        java.text.DateFormat timeformatter = DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
        Calendar localcalendar = Calendar.getInstance();
        localcalendar.setTimeInMillis(System.currentTimeMillis());
        String time = timeformatter.format(localcalendar.getTime());

        boolean timesettingsAmPm = false;
        boolean timesettingsLowerCase = false;
        boolean timesettingsDotSeparator = false;
        boolean timesettingsLeadingZero = false;

        // The checks run in this order and the first match wins. "a.m." contains no "am"
        // substring, so dotted markers reach their own branches.
        if (time.contains("am") || time.contains("pm"))
        {
            timesettingsAmPm = true;
            timesettingsLowerCase = true;
            timesettingsDotSeparator = false;
        }
        else if (time.contains("AM") || time.contains("PM"))
        {
            timesettingsAmPm = true;
            timesettingsLowerCase = false;
            timesettingsDotSeparator = false;
        }
        else if (time.contains("a.m.") || time.contains("p.m."))
        {
            timesettingsAmPm = true;
            timesettingsLowerCase = true;
            timesettingsDotSeparator = true;
        }
        else if (time.contains("A.M.") || time.contains("P.M."))
        {
            timesettingsAmPm = true;
            timesettingsLowerCase = false;
            timesettingsDotSeparator = true;
        }

        // Every hour of the day is tried, so a 24-hour clock shows a single-digit hour even just
        // after midnight.
        for (int i = 0; i < 24; i++){
            // Each pass moves the time back one hour and formats it again. A result such as
            // "09:30", a zero followed by a digit from 1 to 9, shows that the pattern pads hours.
            // "0:30" or "10:30" does not.
            localcalendar.add(Calendar.HOUR_OF_DAY, -1);
            String temp = timeformatter.format(localcalendar.getTime());
            if (temp.startsWith("0") && temp.length() > 1 && temp.charAt(1) >= '1' && temp.charAt(1) <= '9'){
                timesettingsLeadingZero = true;
                break;
            }
        }

        // The flags are packed as four characters in this order: am/pm, lower case, leading zero,
        // dot separator. For example, an unpadded "1:05 p.m." pattern yields "1101".
        String timesettings = "" + (timesettingsAmPm ? "1" : "0") + (timesettingsLowerCase ? "1" : "0") + (timesettingsLeadingZero ? "1" : "0") + (timesettingsDotSeparator ? "1" : "0");

        String languagecode = Locale.getDefault().toString();

        // Reads files/data/data through loadInternal. languageFromSettings parses its settings
        // from the same file.
        String datajson = loadInternal("data");

        boolean isTrackingServiceRunning = this.isMyServiceRunning(TrackingService.class);
        // Each clicked-notification value is read and then reset to zero, so a click is handed to
        // JavaScript only once. wakeup is turned into a string because it is a long.
        int id = ClickedNotificationID;
        ClickedNotificationID = 0;
        String wakeup = "" + ClickedNotificationWakeup;
        ClickedNotificationWakeup = 0;
        int cycles = ClickedNotificationCycles;
        ClickedNotificationCycles = 0;

        String deviceName = "";
        try {
            // A model name that already begins with the manufacturer is used alone. So
            // manufacturer "X" with model "X 5" gives "X 5", not "X X 5". Any exception leaves the
            // name empty.
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                deviceName = model;
            } else {
                deviceName = manufacturer + " " + model;
            }
        } catch (Exception ex)
        { deviceName = ""; }

        // A fresh database reports version 0. The Tag table is only queried once dbsetversion has
        // set a version above zero.
        OpenDatabase();

        String tags = "";
        if (db.getVersion() > 0) {
            // Each tag row becomes one line with its fields joined by a double-quote character. So
            // id 3, name Coffee and enabled 1 give 3"Coffee"1 followed by a newline.
            WritableArray query = dbqueryinternal("select id,name,enabled from Tag order by name");
            for (int i = 0; i < query.size(); i++) {
                ReadableArray record = query.getArray(i);
                String line = "";
                for (int f = 0; f < record.size(); f++) {
                    line = line + (line.length() == 0 ? "" : '"') + record.getString(f);
                }
                tags += line + "\n";
            }
        }

        // Only the presence of the tracker file is reported; its contents are not read here.
        File tracker = new File(ReactContext.getFilesDir() + File.separator + "tracker");
        boolean trackerAvailable = tracker.exists();

        File style = new File(ReactContext.getFilesDir() + File.separator + "style");
        // The old style is shown unless a file named style exists and is empty. A missing file and
        // a non-empty file both report 1.
        boolean showOldStyle = !(style.exists() && style.length() == 0);

        boolean isSleepSoundPlaying = false;
        try {
            // Any exception from isPlaying counts as not playing.
            isSleepSoundPlaying = mSleepSoundPlayer != null && mSleepSoundPlayer.isPlaying();
        } catch (Exception ex) { }

        java.text.DateFormat dateformatter = DateFormat.getDateInstance(java.text.DateFormat.SHORT);
        // The epoch arrives in seconds as an int and is widened to long before it is multiplied by
        // 1000. In int arithmetic the product would overflow for any value above about 2,147,483
        // seconds.
        String formattedDate = dateformatter.format(new Date((long)testdateepoch * 1000));

        // Launch arguments from the activity intent's launchArgs bundle are flattened to key=value
        // pairs joined by commas, such as a=1,b=2. A missing activity, intent or bundle gives an
        // empty string.
        StringBuilder launchArgs = new StringBuilder();
        Activity mainActivity = getCurrentActivity();
        if (mainActivity != null) {
            Intent intent = mainActivity.getIntent();
            if (intent != null) {
                Bundle bundle = intent.getBundleExtra("launchArgs");
                if (bundle != null) {
                    Set<String> keys = bundle.keySet();
                    for (String key : keys) {
                        if (launchArgs.length() > 0) launchArgs.append(",");
                        String value = bundle.getString(key);
                        launchArgs.append(key);
                        launchArgs.append("=");
                        launchArgs.append(value);
                    }
                }
            }
        }

        // TrackingService.is_airplane_mode, is_plugged and is_flat are read from that class's
        // static fields at the moment of this call.
        callback.invoke(timesettings, mondayFirst ? 1 : 0, languagecode, deviceName, 201, datajson, isTrackingServiceRunning, id, wakeup, true, tags, db.getVersion(), trackerAvailable, cycles, isSleepSoundPlaying, formattedDate, showOldStyle ? 1 : 0, TrackingService.is_airplane_mode, TrackingService.is_plugged, TrackingService.is_flat, false, launchArgs.toString());
    }

    //#region database

    static SQLiteDatabase db = null;

    /**
     * One database connection is shared across the process through the static db. Every caller
     * reuses it while it is open, including callers that pass their own Context, so closing it
     * affects all users until the next OpenDatabase. The no-argument form reads ReactContext and
     * so works only after a module has been constructed.
     */
    public static void OpenDatabase(){
        OpenDatabase(ReactContext);
    }

    /**
     * Opens a new connection only when db is null or closed. The database file is
     * files/data/data.sqlite and is created if it is absent.
     */
    public static void OpenDatabase(Context context){
        if (db != null && db.isOpen()) {
            return;
        }
        db = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir() + File.separator + "data" + File.separator + "data.sqlite"), null);

    }

    /**
     * Opens or reuses the shared connection and answers with its version. dbsetversion sets this
     * version, and initialload also reports it.
     */
    @ReactMethod
    public void dbopen(Callback callback){
        OpenDatabase();
        callback.invoke(db.getVersion());
    }

    @ReactMethod
    public void dbclose(Callback callback){
        CloseDatabase();
        callback.invoke();
    }

    /**
     * The field is set to null after closing, so the next OpenDatabase opens a fresh connection
     * instead of returning early.
     */
    void CloseDatabase(){
        if (db != null) {
            db.close();
            db = null;
        }
    }

    @ReactMethod
    public void dbsetversion(int version, Callback callback){
        // The version is stored in the database file itself. It therefore survives restarts and is
        // carried along by backup and restore.
        OpenDatabase();
        db.setVersion(version);
        callback.invoke();
    }

    @ReactMethod
    public void dbquery(String sql, Callback callback){
        callback.invoke(dbqueryinternal(sql));
    }

    /**
     * Runs a raw query with no bind arguments and returns one array per row. Every column is read
     * with getString, so numbers reach JavaScript as strings. A query with no rows returns an
     * empty array, and exceptions are not caught here, unlike in dbexec.
     */
    public static WritableArray dbqueryinternal(String sql){
        OpenDatabase();

        WritableArray result = Arguments.createArray();
        Cursor cursor = db.rawQuery(sql, null);
        int count = cursor.getColumnCount();

        while (cursor.moveToNext()) {
            WritableArray line = Arguments.createArray();
            for (int i = 0; i < count; i++) {
                line.pushString(cursor.getString(i));
            }
            result.pushArray(line);
        }
        cursor.close();
        return result;
    }

    @ReactMethod
    public void dbexec(String sql, Callback callback){
        // The callback gets an empty string on success and the exception text on failure, so SQL
        // errors reach JavaScript instead of escaping the bridge.
        String result = "";

        try {
            dbexecinternal(sql);
        } catch (Exception ex) {
            result = ex.toString() ;
        }
        callback.invoke(result);
    }

    public static void dbexecinternal(String sql){
        dbexecinternal(sql, ReactContext);
    }
    /**
     * The Context form lets code outside this module run statements. It opens the shared
     * connection with that context only if none is open yet.
     */
    public static void dbexecinternal(String sql, Context context){
        OpenDatabase(context);
        db.execSQL(sql);
    }

    //#endregion

    @ReactMethod
    public void hasrecordpermission(Callback callback) {
        // Runtime permissions begin with API 23, so older versions report the permission as
        // granted without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getReactApplicationContext().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                callback.invoke(false);
                return;
            }
        }
        callback.invoke(true);
    }

    @ReactMethod
    public void haswakeupnotificationpermission(Callback callback) {
        // From API 29, both the app-wide notification switch and the sleep_calculator_03 channel
        // must be on. When the app-wide switch is off, TrackingService is never asked for the
        // channel. Older versions report true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean enabled = NotificationManagerCompat.from(ReactContext).areNotificationsEnabled();

            if (enabled) {
                NotificationChannel channel = TrackingService.CreateNotificationChannelIfNeeded("sleep_calculator_03", ReactContext);
                // A null channel, or one set to importance none, counts as disabled.
                enabled = channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }

            callback.invoke(enabled);
        } else {
            callback.invoke(true);
        }
    }

    @ReactMethod
    public void hasexactalarmpermission(Callback callback) {
        AlarmManager alarmMgr = (AlarmManager)ReactContext.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Exact-alarm permission exists from API 31. A missing AlarmManager is reported as
            // granted.
            callback.invoke(alarmMgr == null ? true : alarmMgr.canScheduleExactAlarms());
        } else {
            callback.invoke(true);
        }
    }

    @ReactMethod
    public void hasfullscreenintentnpermission(Callback callback) {
        // Full-screen intent access can be revoked from API 34; earlier versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager manager = (NotificationManager)ReactContext.getSystemService(Context.NOTIFICATION_SERVICE);
            callback.invoke(manager.canUseFullScreenIntent());
        } else {
            callback.invoke(true);
        }
    }

    @ReactMethod
    public void requestfullscreenintentnpermission(Callback callback) {
        // Opens the system settings page for this package and answers false at once, because the
        // outcome is only known after the user returns. JavaScript can check again with
        // hasfullscreenintentnpermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Log.i("sc24", "packagename: " + "com.belrevo.sleepcalculator");
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + "com.belrevo.sleepcalculator"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ReactContext.startActivity(intent, Bundle.EMPTY);
            callback.invoke(false);
        } else {
            callback.invoke(true);
        }
    }

    @ReactMethod
    public void requestignorebatteryoptimization(Callback callback)
    {
        // From API 23, this opens the system list of battery optimization settings. The callback
        // fires right away and carries no result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ReactContext.startActivity(intent);
        }
        callback.invoke();
    }

    @ReactMethod
    public void requestexactalarmpermission(Callback callback) {
        // Opens the exact-alarm settings page for this package. FLAG_ACTIVITY_NEW_TASK is required
        // because the start comes from the application context, not an activity. The callback
        // fires before the user acts.
        Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        intent.setData(Uri.fromParts("package", ReactContext.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ReactContext.startActivity(intent);
        callback.invoke();
    }

    @ReactMethod
    public void requestnotificationpermission()
    {
        // POST_NOTIFICATIONS is requested only from API 33, where it became a runtime permission.
        // The grant result arrives through the activity's permission-result callback under request
        // code 200, not through this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                Activity activity = getReactApplicationContext().getCurrentActivity();
                activity.requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}
                        , 200
                );
            } catch (NullPointerException ex) {
                // Without a current activity the request throws NullPointerException, and
                // JavaScript gets onPermissionGrantResult with result -1 instead.
                WritableMap eventData = Arguments.createMap();
                eventData.putInt("result", -1);
                emitJSEvent("onPermissionGrantResult", eventData);
            }
        }
    }

    @ReactMethod
    public void batteryoptimized(Callback callback)
    {
        // True means the app is still subject to battery optimization, that is, it is not on the
        // ignore list. Below API 23 that list does not exist, so false is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) ReactContext.getSystemService(Context.POWER_SERVICE);
            callback.invoke(powerManager != null && !powerManager.isIgnoringBatteryOptimizations(ReactContext.getPackageName()));
        } else
            callback.invoke(false);
    }

    @ReactMethod
    public void batteryrestricted(Callback callback) {
        // Background restriction can be queried from API 28. A missing ActivityManager or an older
        // version reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager activityManager = (ActivityManager)ReactContext.getSystemService(Context.ACTIVITY_SERVICE);
            boolean isRestricted = activityManager != null && activityManager.isBackgroundRestricted();
            callback.invoke(isRestricted);
        }
        else
            callback.invoke(false);
    }

    @ReactMethod
    public void requestrecordpermission()
    {
        // Follows the same flow as requestnotificationpermission, including request code 200 and
        // the -1 event when no activity is present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Activity activity = getReactApplicationContext().getCurrentActivity();
                activity.requestPermissions(
                        new String[]{Manifest.permission.RECORD_AUDIO}
                        , 200
                );
            } catch (NullPointerException ex) {
                WritableMap eventData = Arguments.createMap();
                eventData.putInt("result", -1);
                emitJSEvent("onPermissionGrantResult", eventData);
            }
        }
    }

    /**
     * Set from JavaScript by initialload. Being static, it can be read without a module instance.
     */
    static boolean Debug;

    /**
     * Packs 16-bit samples little-endian, two bytes each, so 0x1234 becomes 0x34 then 0x12. The
     * output is always twice the input length.
     */
    static byte[] ShortsToBytes(short[] input) {
        ByteBuffer buffer = ByteBuffer.allocate(input.length * 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(input);
        return buffer.array();
    }

    /**
     * Sends an event to JavaScript listeners. The event is dropped silently when no context has
     * been stored yet or when emitting throws.
     */
    static void emitJSEvent(String eventName, WritableMap packet){
        if (ReactContext == null) return;
        try {
            ReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, packet);
        } catch (Exception ex) {
        }
    }

    /**
     * Application context captured by the constructor. Static helpers and code running without a
     * module instance rely on it being non-null.
     */
    static ReactApplicationContext ReactContext;

    /**
     * Passes all tracking settings to TrackingService as intent extras, so a key renamed here must
     * match wherever the service reads it. From API 26 the service must be started as a foreground
     * service, which obliges it to call startForeground shortly after it starts.
     */
    @ReactMethod
    public void starttracking(boolean screenoff, int alarmhour, int alarmminute, boolean recordaudio, int checknoisehours, int noisedetectionsetting, int alarmminutes, String tags, String ringtone, int trackingmethod, int snoozetime) {
        Intent serviceIntent = new Intent(ReactContext, TrackingService.class);
        serviceIntent.putExtra("screen_on", screenoff);
        serviceIntent.putExtra("alarm_hour", alarmhour);
        serviceIntent.putExtra("alarm_minute", alarmminute);
        serviceIntent.putExtra("track_noise", recordaudio);
        serviceIntent.putExtra("stop_hours", checknoisehours);
        serviceIntent.putExtra("snooze_time", snoozetime);
        serviceIntent.putExtra("noise_mode", noisedetectionsetting);
        serviceIntent.putExtra("smart_alarm_window", alarmminutes);
        serviceIntent.putExtra("selected_tags", tags);
        serviceIntent.putExtra("ringtone_url", ringtone);
        serviceIntent.putExtra("tracking_method", trackingmethod);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ReactContext.startForegroundService(serviceIntent);
        } else {
            ReactContext.startService(serviceIntent);
        }
    }

    @ReactMethod
    public void showalarm(Callback callback){

        // The activity is launched from the application context, which requires
        // FLAG_ACTIVITY_NEW_TASK. The callback fires as soon as the launch is requested.
        Intent intent = new Intent(getReactApplicationContext(), WakeUpActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(intent);

        callback.invoke();
    }

    /**
     * Scans the generated R.raw fields by reflection and returns, as UTF-8 text, the first raw
     * resource whose name contains loc_ plus the language code. It returns an empty string when
     * nothing matches or every matching read fails. The test is contains, not equals, so the code
     * en also matches a name such as loc_en_gb, and which match wins depends on the order
     * getFields returns.
     */
    static String GetLocalizationInternal(String langCode, Context context) {
        Field[] fields=R.raw.class.getFields();
        Resources res = context.getResources();

        for (int f = 0; f < fields.length; f++){
            try{
                String fieldName = fields[f].getName();
                Log.i("sc24", fieldName);
                if (!fieldName.contains("loc_" + langCode)) continue;
                // The field is static, so the object passed to getInt is ignored; the int it holds
                // is the resource id.
                int id=fields[f].getInt(fields[f]);
                InputStream is=res.openRawResource(id);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length = 0;
                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                while ( (length = is.read(buffer))>0){
                    output.write(buffer, 0, length);
                }
                is.close();
                return output.toString("UTF-8");
            }
            catch(Exception ex){
                Log.i("sc24", ex.toString());
            }
        }
        return "";
    }

    /**
     * Imports files from the public Downloads/sc24 folder into internal storage in three passes:
     * trackdata files, trackaudio subfolders with their files, and data files, replacing existing
     * files of the same name. The first two passes share one try, so a failure in the trackdata
     * pass skips the audio pass but not the data pass. Copying uses java.nio Files, which exists
     * from API 26, so on older versions entries are listed but not copied.
     */
    @ReactMethod
    public void copydata(Callback callback) {

        TrackingService.verifyFolder(TrackingFile.TRACK_FOLDER_INTERNAL, getReactApplicationContext());
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/sc24/trackdata");
            // listFiles returns null for a missing folder. The loop then throws, and the catch
            // shows the exception in a toast.
            File[] directoryListing = dir.listFiles();
            for (File child : directoryListing) {
                File copyto = new File(getReactApplicationContext().getFilesDir() + File.separator + TrackingFile.TRACK_FOLDER_INTERNAL + File.separator + child.getName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Files.copy(child.toPath(), copyto.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Toast.makeText(getReactApplicationContext(), "done copying text files", Toast.LENGTH_LONG).show();
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/sc24/trackaudio");
            directoryListing = dir.listFiles();
            for (File child : directoryListing) {
                // Each subfolder of trackaudio gets a matching folder under TRACK_AUDIO before its
                // files are copied into it.
                File folder = new File(getReactApplicationContext().getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + child.getName());
                if (!folder.exists()) {
                    folder.mkdir();
                }
                for (File audiofile : child.listFiles()) {
                    File copyto = new File(getReactApplicationContext().getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + child.getName() + File.separator + audiofile.getName());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Files.copy(audiofile.toPath(), copyto.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            Toast.makeText(getReactApplicationContext(), "done copying wav files", Toast.LENGTH_SHORT).show();
        }  catch (Exception ex) {
            Toast.makeText(getReactApplicationContext(), "Exception: " + ex.toString(), Toast.LENGTH_LONG).show();
            Log.i("SC24", ex.toString());
        }

        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/sc24/data");
            File[] directoryListing = dir.listFiles();

            // count includes every listed entry, whether or not it was copied.
            int count = 0;

            for (File child : directoryListing) {
                File copyto = new File(getReactApplicationContext().getFilesDir() + File.separator + "data" + File.separator + child.getName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Files.copy(child.toPath(), copyto.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                count++;
            }
            Toast.makeText(getReactApplicationContext(), "Copied " + count + " files", Toast.LENGTH_LONG).show();

        }  catch (Exception ex) {
            Toast.makeText(getReactApplicationContext(), "Exception: " + ex.toString(), Toast.LENGTH_LONG).show();
            Log.i("SC24", ex.toString());
        }
        callback.invoke();
    }

    /**
     * Feeds a fixed comma-separated series of values into a new SmartAlarmHelper2, one
     * AddFilteredSecond call per value, and only logs the start and the end. The callback carries
     * no result.
     */
    @ReactMethod
    public void testsmartalarm(Callback callback) {

        Log.i("sc24", "testsmartalarm");

        SmartAlarmHelper2 helper = new SmartAlarmHelper2(8000, 60, true, 1615098439, getReactApplicationContext());

        String testdata = "26378.0,25019.0,26021.0,30435.0,24258.0,26154.0,32606.0,117420.0,40759.0,34316.0,29797.0,26623.0,26298.0,24485.0,21773.0,23553.0,23790.0,34061.0,29866.0,27197.0,25181.0,23843.0,29555.0,22172.0,24041.0,23696.0,23184.0,48972.0,45206.0,54986.0,29364.0,30958.0,69357.0,70877.0,32721.0,41040.0,31814.0,24537.0,23326.0,23665.0,29958.0,24160.0,25718.0,25731.0,24786.0,26104.0,23654.0,24526.0,22710.0,22630.0,23169.0,25437.0,22554.0,26153.0,41472.0,61017.0,44208.0,50816.0,41695.0,28958.0,30064.0,26826.0,26897.0,24827.0,25663.0,26929.0,27026.0,22217.0,22994.0,24395.0,25177.0,26210.0,25411.0,24208.0,23223.0,22510.0,46237.0,23902.0,22760.0,25719.0,53664.0,87594.0,33627.0,54881.0,41434.0,31319.0,31383.0,78793.0,33357.0,28942.0,43988.0,27682.0,24797.0,25712.0,23418.0,22413.0";

        for (String entry: testdata.split("\\,")){
            if (entry.length() == 0) continue;
            // Each entry is parsed as a double and truncated to long, so 26378.0 becomes 26378.
            // Empty entries are skipped.
            long value = (long)Double.parseDouble(entry);
            helper.AddFilteredSecond(value);
        }

        Log.i("sc24", "done");

        callback.invoke();
    }


    /**
     * Writes outFile as inFile with the high and low four bits of every byte swapped, so 0x3A
     * becomes 0xA3. Swapping twice restores the original bytes, which lets backup and restore use
     * the same method in both directions. Returns false on any read, write or close failure.
     */
    boolean maskBackup(File inFile, File outFile) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(inFile);
            outputStream = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inputStream.read(buffer)) != -1){
                for (int i = 0; i < count; i++){
                    byte b = buffer[i];
                    // (b & 0xff) << 4 moves the low nibble up and >>> 4 moves the high nibble
                    // down. The byte cast keeps only the lowest eight bits, so 0x3A gives 0x3A3,
                    // truncated to 0xA3.
                    b = (byte)((b & 0xff) << 4 | (b & 0xff) >>> 4);
                    buffer[i] = b;
                }
                outputStream.write(buffer, 0, count);
            }
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (Exception ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Request code for the sign-in intents started by login, testfit and testbackup. Whatever
     * receives activity results can use it to pass sign-in results to HandleSignInResult.
     */
    public static final int REQUEST_CODE_SIGN_IN = 100;
    /**
     * Rebuilt from the current account by each Drive-related call and by each successful sign-in;
     * the last one built replaces any earlier one.
     */
    private static DriveServiceHelper mDriveServiceHelper;
    /**
     * Drive file name used both by backup uploads and by backupstatus searches, so the two must
     * agree on it.
     */
    public static String backupFileName = "sleep_app_backup." + "sc";


    /**
     * Scope 0 checks Drive file access; any other value checks permission to write sleep data. The
     * callback gets whether an account is signed in, its email or an empty string, and the
     * permission result from GoogleFit.
     */
    @ReactMethod
    public void loginstatus(int scope, Callback callback) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ReactContext);

        String lastSignedIn = "";
        if (account != null){
            lastSignedIn = account.getEmail();
        }

        GoogleFit googleFit = new GoogleFit(ReactContext);

        String scopeUrl = scope == 0 ? "https://www.googleapis.com/auth/drive.file" : "https://www.googleapis.com/auth/fitness.sleep.write";
        boolean hasPermission = googleFit.HasPermission(scopeUrl).Result;

        callback.invoke(account != null, lastSignedIn, hasPermission);
    }

    /**
     * Lists the Drive files named backupFileName with the application/zip type. The callback fires
     * later from the task listener with true and the list as JSON. It gets false and an empty
     * string on failure, or at once when nobody is signed in.
     */
    @ReactMethod
    public void backupstatus(Callback callback) {

        // check sign in status
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ReactContext);

        if (account != null) {
            mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(ReactContext, account, "Sleep Calculator Expert"));

            mDriveServiceHelper.searchFile(backupFileName, "application/zip")
                    .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                        @Override
                        public void onSuccess(List<GoogleDriveFileHolder> googleDriveFileHolders) {
                            Gson gson = new Gson();
                            callback.invoke(true, gson.toJson(googleDriveFileHolders));
                            Log.i("sc24", "searchFile onSuccess: " + gson.toJson(googleDriveFileHolders));
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    callback.invoke(false, "");
                    Log.i("sc24", "searchFile onFailure: " + e.getMessage());
                }
            });
        } else {
            callback.invoke(false, "");
        }
    }

    @ReactMethod
    public void logout(Callback callback) {

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ReactContext);

        if (account != null){
            GoogleSignInClient client = GoogleSignIn.getClient(ReactContext,
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .build());

            // signOut returns a task that is not awaited, so the callback can fire before sign-out
            // has finished. With no account, the callback fires without signing out.
            client.signOut();
        }
        callback.invoke();
    }

    /**
     * The pending login callback and its scope are static because the result comes back through
     * the static HandleSignInResult. A second login before the first result replaces the earlier
     * callback, which then never fires.
     */
    static Callback logincallback = null;
    static int logincallbackscope = 0;

    @ReactMethod
    public void login(int scope, Callback callback) {

        // create sign in client
        String scopeUrl = scope == 0 ? "https://www.googleapis.com/auth/drive.file" : "https://www.googleapis.com/auth/fitness.sleep.write";
        // Requests the chosen scope plus email on top of the default sign-in.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(scopeUrl))
                .requestEmail()
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(ReactContext, signInOptions);

        // Stored before launching, so HandleSignInResult finds the callback whatever the outcome.
        logincallback = callback;
        logincallbackscope = scope;

        // start activity for sign in
        ReactContext.startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN, Bundle.EMPTY);
    }

    /**
     * Deletes the Drive file with the given id and answers true or false from the task listener.
     * Without an account it answers false at once.
     */
    @ReactMethod
    public void deletebackup(String fileid, Callback callback) {

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ReactContext);

        if (account != null) {
            // initialize the drive service helper
            mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(ReactContext, account, "Sleep Calculator Expert"));

            mDriveServiceHelper.deleteFolderFile(fileid).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    callback.invoke(true);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    callback.invoke(false);
                }
            });
        } else {
            callback.invoke(false);
        }
    }

    /**
     * Uploads a masked copy of the database to Drive as backupFileName. The connection is closed
     * first so no open connection writes to the file while it is copied, then reopened right away
     * so the app keeps working during the upload. The temporary data.enc is deleted on both
     * success and failure. The callback gets true with the uploaded file as JSON, or false and an
     * empty string.
     */
    @ReactMethod
    public void backup(Callback callback) {
        // check sign in status
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ReactContext);

        if (account != null) {
            // initialize the drive service helper
            mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(ReactContext, account, "Sleep Calculator Expert"));

            File dbfileEnc = new File(ReactContext.getFilesDir() + File.separator + "data" + File.separator + "data.enc");
            File dbfile = new File(ReactContext.getFilesDir() + File.separator + "data" + File.separator + "data.sqlite");

            CloseDatabase();

            maskBackup(dbfile, dbfileEnc);

            OpenDatabase();

            Log.i("sc24", "before uploading");
            mDriveServiceHelper.uploadFile(dbfileEnc, "application/zip", backupFileName, null)
                    .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                        @Override
                        public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                            try {
                                dbfileEnc.delete();
                            } catch (Exception ex) {
                            }
                            Gson gson = new Gson();
                            callback.invoke(true, gson.toJson(googleDriveFileHolder));
                            Log.i("sc24", "uploadFile onSuccess: " + gson.toJson(googleDriveFileHolder));
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    try {
                        dbfileEnc.delete();
                    } catch (Exception ex) {
                    }
                    callback.invoke(false, "");
                    Log.i("sc24", "uploadFile onFailure: " + e.getMessage());
                }
            });
        } else {
            callback.invoke(false, "");
        }
    }

    /**
     * Replaces the local database with a Drive backup. The connection stays closed from before the
     * download until the unmasked file has been written, so nothing reads the old file while it is
     * being overwritten; on failure the existing file is reopened. Both outcomes report the
     * database version, so JavaScript sees the schema version that is now in place.
     */
    @ReactMethod
    public void restore(String fileid, Callback callback) {
        // check sign in status
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ReactContext);

        if (account != null) {
            // initialize the drive service helper
            mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(ReactContext, account, "Sleep Calculator Expert"));

            CloseDatabase();

            File dbfileEnc = new File(ReactContext.getFilesDir() + File.separator + "data" + File.separator + "data.enc");
            File dbfile = new File(ReactContext.getFilesDir() + File.separator + "data" + File.separator +  "data.sqlite");

            mDriveServiceHelper.downloadFile(dbfileEnc, fileid).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    // The same nibble swap that masked the upload turns data.enc back into
                    // data.sqlite.
                    maskBackup(dbfileEnc, dbfile);
                    try {
                        dbfileEnc.delete();
                    } catch (Exception ex){}
                    OpenDatabase();
                    Log.i("sc24", "downloadFile onSuccess");
                    callback.invoke(true, db.getVersion());
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    try {
                        dbfileEnc.delete();
                    } catch (Exception ex){}
                    OpenDatabase();
                    Log.i("sc24", "downloadFile onFailure");
                    callback.invoke(false, db.getVersion());
                }
            });
        } else {
            callback.invoke(false, db.getVersion());
        }
    }


    /**
     * Delegates to GoogleFit and passes its three result fields through unchanged: signed in, has
     * permission, and the result.
     */
    @ReactMethod
    public void fitsave(int start, int end, Callback callback) {

        GoogleFit googleFit = new GoogleFit(ReactContext);

        GoogleFit.ResultGeneric result = googleFit.Save(start, end);

        callback.invoke(result.SignedIn, result.HasPermission, result.Result);
    }
    /**
     * Same shape as fitsave, calling GoogleFit.Delete for the given start and end.
     */
    @ReactMethod
    public void fitdelete(int start, int end, Callback callback) {

        GoogleFit googleFit = new GoogleFit(ReactContext);

        GoogleFit.ResultGeneric result = googleFit.Delete(start, end);

        callback.invoke(result.SignedIn, result.HasPermission, result.Result);
    }

    /**
     * With an account that holds the sleep-write scope, inserts one fixed sleep session and only
     * logs the outcome. Otherwise it starts sign-in with that scope. The callback fires right away
     * in both cases, before the insert or the sign-in finishes.
     */
    @ReactMethod
    public void testfit(Callback callback) {

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ReactContext);

        if (account != null && GoogleSignIn.hasPermissions(account, new Scope("https://www.googleapis.com/auth/fitness.sleep.write"))) {

            Log.i("sc24", "account email: " + account.getEmail());

            // has permission
            // initialize the drive service helper
            mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(ReactContext, account, "Sleep Calculator Expert"));

            // FitnessOptions with sleep-session write access select the account extension that the
            // Sessions client uses.
            FitnessOptions fitnessOptions = FitnessOptions.builder()
                    .accessSleepSessions(FitnessOptions.ACCESS_WRITE)
                    .build();

            // write
            long start = 1662081900000L;
            long end = 1662110700000L;

            Session mySession =
                new Session.Builder()
                    .setName("5/12/2022")
                    .setIdentifier(start + " fsddsf")
                    .setDescription("5/12/2022 sleep example")
                    .setStartTime(start, TimeUnit.MILLISECONDS)
                    .setEndTime(end, TimeUnit.MILLISECONDS)
                    .setActivity("sleep")
                    .build();

            // Build a session insert request
            SessionInsertRequest insertRequest = new SessionInsertRequest.Builder()
                    .setSession(mySession)
                    .build();

            // Insert the session into the Sessions API
            Log.i("sc24", "Inserting the session with the SessionsClient");
            Fitness.getSessionsClient(ReactContext,
                            GoogleSignIn.getAccountForExtension(ReactContext, fitnessOptions))
                    .insertSession(insertRequest)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        // At this point, the session has been inserted and can be read.
                        @Override
                        public void onSuccess(Void unused) {
                            Log.i("sc24", "Session insert was successful!");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.i("sc24", "There was a problem inserting the session", e);
                        }
                    });
        } else {
            // create sign in client
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope("https://www.googleapis.com/auth/fitness.sleep.write"))
                    .requestEmail()
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(ReactContext, signInOptions);
            Log.i("sc24", "before startActivityForResult");
            // start activity for sign in
            ReactContext.startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN, Bundle.EMPTY);
            Log.i("sc24", "after startActivityForResult");
        }
        callback.invoke();
    }

    /**
     * Starts sign-in with the Drive file scope when nobody is signed in, and otherwise only builds
     * the Drive helper. The callback fires at once either way.
     */
    @ReactMethod
    public void testbackup(Callback callback) {

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ReactContext);

        if (account == null) {
            // create sign in client
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                    .requestEmail()
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(ReactContext, signInOptions);
            Log.i("sc24", "before startActivityForResult");
            // start activity for sign in
            ReactContext.startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN, Bundle.EMPTY);
            Log.i("sc24", "after startActivityForResult");
        } else {
            Log.i("sc24", "account email: " + account.getEmail());

            // initialize the drive service helper
            mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(ReactContext, account, "Sleep Calculator Expert"));
        }
        callback.invoke();
    }

    /**
     * Finishes a sign-in started with REQUEST_CODE_SIGN_IN. Every path that finds a pending
     * logincallback invokes it once and clears it. Success gives the email and whether the scope
     * chosen in login was granted. A cancelled result, missing data or a failed task gives an
     * empty email and false. Success also rebuilds the Drive helper for the new account.
     */
    public static void HandleSignInResult(int resultCode, Intent resultData) {

        if (resultCode == Activity.RESULT_OK && resultData != null) {
            GoogleSignIn.getSignedInAccountFromIntent(resultData)
                    .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                        @Override
                        public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                            Log.i("sc24", "Signed in as " + googleSignInAccount.getEmail());

                            // Use the authenticated account to sign in to the Drive service.
                            mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(ReactContext, googleSignInAccount, "Sleep Calculator Expert"));

                            Log.d("sc24", "handleSignInResult: " + mDriveServiceHelper);

                            if (logincallback != null){

                                GoogleFit googleFit = new GoogleFit(ReactContext);

                                String scopeUrl = logincallbackscope == 0 ? "https://www.googleapis.com/auth/drive.file" : "https://www.googleapis.com/auth/fitness.sleep.write";
                                boolean hasPermission = googleFit.HasPermission(scopeUrl).Result;

                                logincallback.invoke(googleSignInAccount.getEmail(), hasPermission);
                                logincallback = null;
                            }

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e("sc24", "Unable to sign in.", e);
                            if (logincallback != null){
                                logincallback.invoke("", false);
                                logincallback = null;
                            }
                        }
                    });
        } else {
            if (logincallback != null){
                logincallback.invoke("", false);
                logincallback = null;
            }
        }
    }

    /**
     * Window flags must be changed on the UI thread, so the change is posted there. If there is no
     * current activity, either when posting or when the runnable runs, the exception is swallowed
     * and nothing changes.
     */
    @ReactMethod
    public void setkeepscreenon(final boolean keepscreenon){
        try{
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (keepscreenon){
                            getCurrentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        else{
                            getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        }catch (Exception ex) {
        }
    }

    BroadcastReceiver receiverScreenOff;

    /**
     * One-shot receiver: on the first ACTION_SCREEN_OFF it emits onScreenOff and unregisters
     * itself. ACTION_SCREEN_OFF is delivered only to receivers registered at runtime, as this one
     * is.
     */
    @ReactMethod
    public void registerScreenOffReceiver(){

        // Any earlier receiver is unregistered first, so at most one is registered. Unregistering
        // one that has already removed itself throws, and the exception is ignored.
        if (receiverScreenOff != null) {
            try {
                ReactContext.unregisterReceiver(receiverScreenOff);
            } catch (Exception ex) { }
        }

        receiverScreenOff = new BroadcastReceiver() {
            @Override
            public void onReceive(@NonNull Context context, @NonNull Intent intent) {
                Log.i("sc24", "receiverScreenOff: ");

                WritableMap eventData = Arguments.createMap();
                eventData.putBoolean("test", true);
                emitJSEvent("onScreenOff", eventData);

                try {
                    ReactContext.unregisterReceiver(receiverScreenOff);
                } catch (Exception ex) { }

                // Clearing the field lets the next registration skip the unregister step.
                receiverScreenOff = null;
            }
        };

        ReactContext.registerReceiver(receiverScreenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @ReactMethod
    public void setdrawoverlockscreen(final boolean flag){
        setdrawoverlockscreeninternal(flag);
    }

    /**
     * From API 27, the activity methods setShowWhenLocked and setTurnScreenOn are used and the
     * keyguard is asked to dismiss. Older versions set or clear the three window flags together.
     * All of this runs on the UI thread, and a missing activity is only logged.
     */
    public static void setdrawoverlockscreeninternal(final boolean flag){
        if (ReactContext == null) return;
        try{
            ReactContext.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Activity activity = ReactContext.getCurrentActivity();
                        if (flag) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                                activity.setShowWhenLocked(true);
                                activity.setTurnScreenOn(true);
                                KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                                if (keyguardManager != null) {
                                    keyguardManager.requestDismissKeyguard(activity, null);
                                }
                            } else {
                                activity.getWindow().addFlags(
                                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                                activity.setShowWhenLocked(false);
                                activity.setTurnScreenOn(false);
                            } else {
                                activity.getWindow().clearFlags(
                                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                            }
                        }
                    } catch (Exception ex){
                        Log.i("sc24", ex.toString());
                    }
                }
            });
        } catch (Exception ex){
            Log.i("sc24", ex.toString());
        }
    }

    @ReactMethod
    public void stoptracking(){
        stopservice();
    }

    /**
     * Asks tracking to stop through a local STOP_TRACKING broadcast, so only a receiver registered
     * with LocalBroadcastManager in this process reacts. With none registered, nothing happens.
     */
    public static void stopservice(){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ReactContext);
        Intent intent = new Intent("STOP_TRACKING");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callback of the clip started by playwav. It is invoked at most once, on completion or by
     * stopwav, and then cleared.
     */
    Callback wavcallback = null;

    /**
     * Plays files/TRACK_AUDIO/folder/filename once, releasing any earlier player first. It answers
     * only when the clip ends or stopwav stops it.
     */
    @ReactMethod
    void playwav(String folder, String filename, Callback callback) {
        if (player != null) player.release();
        player = new MediaPlayer();
        try {
            wavcallback = callback;

            player.setDataSource(getReactApplicationContext().getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + folder + File.separator + filename);
            player.setLooping(false);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                    if (wavcallback != null){
                        wavcallback.invoke();
                        wavcallback = null;
                    }
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                }
            });
            player.prepare();
            player.start();
        } catch (Exception ex) {
            Log.i("sc24", "1:" + ex.toString());
            // A clip that cannot be played is released and its callback answered at once.
            player.release();
            wavcallback = null;
            callback.invoke();
        }
    }

    @ReactMethod
    void stopwav(Callback callback) {
        try {
            // Only a playing player is stopped. The pending playwav callback also fires, so
            // JavaScript's earlier call resolves, and this call's own callback fires in every
            // case.
            if (player != null && player.isPlaying()) {
                player.stop();
                player.release();
                if (wavcallback != null) {
                    wavcallback.invoke();
                    wavcallback = null;
                }
            }
        } catch (Exception ex) {
        }
        callback.invoke();
    }

    /**
     * Shared by playwav and playringtone, so starting one releases whatever the other was playing.
     */
    MediaPlayer player;

    //#region notifications

    public static int ClickedNotificationID = 0, ClickedNotificationCycles = 0;
    /**
     * Details of a notification the user clicked, kept for initialload to report and reset to
     * zero. They are public static so they can be set without a module instance.
     */
    public static long ClickedNotificationWakeup = 0;

    /**
     * Emits onNotificationClicked with wakeup and cycles as strings. WritableMap has no long
     * setter, so the string form keeps the full wakeup value. Nothing is sent when no context
     * exists, and emit errors are ignored.
     */
    public static void SendNotificationEvent(int id, long wakeup, int cycles)
    {
        try {
            if (ReactContext != null) {
                WritableMap eventData = Arguments.createMap();
                eventData.putInt("id", id);
                eventData.putString("wakeup", "" + wakeup);
                eventData.putString("cycles", "" + cycles);
                ReactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onNotificationClicked", eventData);
            }
        } catch (Exception e){ }
    }

    @ReactMethod
    public void savenotification(int id, String wakeup, String tags, int snoozemin, String created, Callback callback)
    {
        // Both values arrive as strings and are parsed to long. A non-numeric value throws
        // NumberFormatException before anything is saved, and the callback never fires.
        long wakeuplong = Long.parseLong(wakeup);
        long createdlong = Long.parseLong(created);

        List<Integer> tagsarray = new ArrayList<>();
        // Tags are comma-separated integers, so "3,7" gives [3, 7], and null or empty gives an
        // empty list.
        if (tags != null && tags.length() > 0){
            String[] tarray = tags.split(",");
            for (int i = 0; i < tarray.length; i++)
            {
                int t = Integer.parseInt(tarray[i]);
                tagsarray.add(t);
            }
        }

        Notifications notifications = Notifications.Get(getReactApplicationContext());
        notifications.SaveNotification(id, wakeuplong, tagsarray, snoozemin, createdlong);

        callback.invoke(0);
    }

    @ReactMethod
    public void deletenotification(int id, Callback callback)
    {
        // delete the notification from the database
        Notifications notifications = Notifications.Get(getReactApplicationContext());
        notifications.DeleteNotification(id);

        callback.invoke();
    }

    @ReactMethod
    public void loadnotifications(Callback callback)
    {
        // Each notification becomes one line through NotificationToString. Lines are joined with
        // newlines, with no trailing newline, and an empty list gives an empty string.
        Notifications notifications = Notifications.Get(getReactApplicationContext());

        StringBuilder result = new StringBuilder();
        int index = 0;
        for (Notification notification : notifications.notifications)
        {
            if (index > 0) result.append("\n");
            result.append(notifications.NotificationToString(notification));
            index++;
        }
        callback.invoke(result.toString());
    }

    //#endregion

    @ReactMethod
    public void save(String filename, String data, Callback callback){
        // Writes data to files/data/filename, creating the data folder first through verifyFolder.
        TrackingService.verifyFolder("data", getReactApplicationContext());
        File file = new File(getReactApplicationContext().getFilesDir() + File.separator + "data" + File.separator + filename);
        TrackingService.saveInternal(file, data);
        callback.invoke();
    }

    /**
     * Copies the image at path to the fixed files/share/share.png, overwriting the previous copy.
     * It then offers the image through a chooser using a FileProvider content URI, because other
     * apps cannot open a raw internal file path. The authority comes from R.string.fileprovider
     * and must match the provider's declaration. If the copy fails, nothing is shown; the callback
     * fires in all cases.
     */
    @ReactMethod
    public void share(String path, String title, Callback callback){
        TrackingService.verifyFolder("share", getReactApplicationContext());
        File shareFile = new File(getReactApplicationContext().getFilesDir() + File.separator + "share" + File.separator + "share.png");

        if (copyBinaryFile(path, shareFile.getAbsolutePath())) {
            try {
                Uri uri = FileProvider.getUriForFile(ReactContext, ReactContext.getString(R.string.fileprovider), shareFile );

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/png");

                Intent chooser = Intent.createChooser(intent, "Share using");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                ReactContext.startActivity(chooser);
            } catch (Exception ex){
                Log.i("sc24", ex.toString());
                Toast.makeText(ReactContext, "Unable to share", Toast.LENGTH_SHORT).show();
            }
        }

        callback.invoke();
    }

    /**
     * Copies with a single FileChannel.transferFrom of the source's size, creating or truncating
     * the destination. Returns false after logging on any error, and closes both channels either
     * way.
     */
    public boolean copyBinaryFile(String sourcePath, String destPath) {
        FileChannel source = null;
        FileChannel dest = null;
        try {
            source = new FileInputStream(sourcePath).getChannel();
            dest = new FileOutputStream(destPath).getChannel();
            dest.transferFrom(source, 0, source.size());
        } catch (Exception ex) {
            Log.i("sc24", ex.toString());
            return false;
        } finally {
            try {
                if (source != null) source.close();
                if (dest != null) dest.close();
            } catch (Exception ex) { }
        }
        return true;
    }


    @ReactMethod
    public void changenavigationbarcolor(String hexcolor, Callback callback){

        Activity activity = getCurrentActivity();
        changenavigationbarcolorinternal(hexcolor, activity);

        callback.invoke();
    }

    /**
     * The color string goes through Color.parseColor, so forms such as #RRGGBB or #AARRGGBB work.
     * The change runs on the UI thread and also clears the light-navigation flag, so the bar is
     * drawn with light icons.
     */
    public static void changenavigationbarcolorinternal(String hexcolor, Activity activity) {
        if (activity == null) return;
        try {
            final Window window = activity.getWindow();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    window.setNavigationBarColor(Color.parseColor(String.valueOf(hexcolor)));
                    setNavigationBarTheme(activity, false);
                }
            });
        } catch (Exception ex)  { }
    }

    /**
     * SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists from API 26, so older versions return unchanged.
     * The current visibility value is read first, so only that one bit changes and all other flags
     * are kept.
     */
    public static void setNavigationBarTheme(final Activity activity, final Boolean light) {
        if (activity == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Window window = activity.getWindow();
        int flags = window.getDecorView().getSystemUiVisibility();
        if (light) {
            flags = flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags = flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    @ReactMethod
    public void delete(String filename, Callback callback){
        // The name is taken relative to the files folder, with a separator added when missing, so
        // "data/x" and "/data/x" both remove files/data/x. A missing file is ignored.
        if (!filename.startsWith(File.separator)){
            filename = File.separator + filename;
        }
        File file = new File(ReactContext.getFilesDir() + filename);
        if (file.exists()){
            file.delete();
        }
        callback.invoke();
    }

    @ReactMethod
    public void load(String filename, Callback callback){
        String temp = loadInternal(filename);
        callback.invoke(temp);
    }

    /**
     * Reads files/data/filename through TrackingService.loadInternalFile after making sure the
     * data folder exists. The name may hold a relative path, as gettrackfile's "../" prefix shows.
     */
    public String loadInternal(String filename){
        TrackingService.verifyFolder("data", getReactApplicationContext());
        File file = new File(getReactApplicationContext().getFilesDir() + File.separator + "data" + File.separator + filename);
        String temp = TrackingService.loadInternalFile(file);
        return temp;
    }

    /**
     * Finds the language code in the saved data file by splitting the text, not by parsing JSON:
     * it takes what lies between "settings_language_code":" and the next ",. For
     * {"settings_language_code":"de","x":1} that is de. If the key is the last one and is followed
     * by "}, no ", follows it, so Localization.LOCALE_EN is kept; any exception also falls back to
     * it.
     */
    public static String languageFromSettings(Context context){
        String languagecode = Localization.LOCALE_EN;
        try {
            TrackingService.verifyFolder("data", context);
            File file = new File(context.getFilesDir() + File.separator + "data" + File.separator + "data");
            String temp = TrackingService.loadInternalFile(file);
            String[] tempArray1 = temp.split("\\\"settings_language_code\\\":\\\"");
            if (tempArray1.length > 1){
                String[] tempArray2 = tempArray1[1].split("\\\",");
                if (tempArray2.length > 1){
                    languagecode = tempArray2[0];
                }
            }
        } catch (Exception ex){
            languagecode = Localization.LOCALE_EN;
        }
        return languagecode;
    }

    /**
     * folder is appended directly to the files path, so it needs its own leading separator, as in
     * /data. Each name comes back followed by a comma, as in a,b, and a missing folder gives an
     * empty string.
     */
    @ReactMethod
    public void readfolder(String folder, Callback callback) {
        StringBuilder sb = new StringBuilder();
        try {
            File dir = new File(getReactApplicationContext().getFilesDir() + folder);

            if (dir.exists() && dir.isDirectory()) {
                for (File file: dir.listFiles()) {
                    sb.append(file.getName());
                    sb.append(",");
                }
            }
        } catch (Exception ex) { }
        callback.invoke(sb.toString());
    }

    @ReactMethod
    public void createpinknoise(Callback callback)
    {
        TrackingFile.CreatePinkNoise(ReactContext);
        callback.invoke();
    }

    /**
     * Streams the URL's content into files/folder/filename in 1 KB chunks, creating the folder
     * first. The callback gets true only when the whole stream was copied and false on any
     * failure.
     */
    @ReactMethod
    public void downloadfile(String link, String folder, String filename, Callback callback)
    {
        boolean result = false;
        InputStream in = null;
        OutputStream out = null;

        try {
            TrackingService.verifyFolder(folder, getReactApplicationContext());
            File f = new File(getReactApplicationContext().getFilesDir() + "/" + folder + "/" + filename);

            URL url = new URL(link);
            in = new BufferedInputStream(url.openStream());
            out = new BufferedOutputStream(new FileOutputStream(f), 1024);

            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer, 0, 1024)) >= 0) {
                out.write(buffer, 0, len);
            }
            out.flush();
            out.close();
            in.close();

            result = true;
        } catch (Exception ex) {
        } finally {
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (Exception ex) { }
        }

        callback.invoke(result);
    }

    /**
     * Starts a sleep sound from files/sleepsounds without a callback. JavaScript sees the state
     * through initialload's isSleepSoundPlaying and the onSleepSoundFinished event.
     */
    @ReactMethod
    public void playsleepsound(String filename, int minutes, int duration) {

        StartSleepSound(filename, minutes, duration);

    }

    @ReactMethod
    public void stopsleepsound(Callback callback) {
        // Passing false stops the sound without emitting onSleepSoundFinished; the status
        // broadcast still reports false.
        StopSleepSound(false);
        callback.invoke();
    }

    /**
     * Static, so a sleep sound keeps its player beyond any one module call. It is null before the
     * first start and after a playing sound is stopped.
     */
    static LoopMediaPlayer mSleepSoundPlayer;

    /**
     * Tells in-process listeners registered with LocalBroadcastManager for SLEEP_SOUND_STATUS
     * whether a sleep sound is playing.
     */
    static void SendSleepSoundStatusUpdate(boolean playing){
        try{
            Intent intent = new Intent("SLEEP_SOUND_STATUS");
            intent.putExtra("playing", playing);
            LocalBroadcastManager.getInstance(ReactContext).sendBroadcast(intent);
        } catch (Exception ex) {
            Log.i("sc24", ex.toString());
        }
    }

    static void onSleepSoundFinished()
    {
        try{
            WritableMap eventData = Arguments.createMap();
            eventData.putInt("test", 1);
            emitJSEvent("onSleepSoundFinished", eventData);
        } catch (Exception ex) {
            Log.i("sc24", ex.toString());
        }
    }

    /**
     * Stopping through this form also emits onSleepSoundFinished.
     */
    static void StopSleepSound()
    {
        StopSleepSound(true);
    }

    /**
     * A player is stopped and dropped only while it plays. The finish event is optional, and the
     * pending fade-out is cancelled afterwards. The status broadcast sits outside the try, so it
     * is sent even if an earlier step throws.
     */
    static void StopSleepSound(boolean sendsignal)
    {
        try{
            if (mSleepSoundPlayer != null && mSleepSoundPlayer.isPlaying()) {
                mSleepSoundPlayer.stop();
                mSleepSoundPlayer = null;
            }

            if (sendsignal) {
                onSleepSoundFinished();
            }

            RemoveSleepSoundFadeOut();

        } catch (Exception ex) {  }

        SendSleepSoundStatusUpdate(false);
    }

    /**
     * Handler and runnable of the current fade-out, kept so StopSleepSound can cancel it through
     * RemoveSleepSoundFadeOut.
     */
    static Handler mHandler;
    static Runnable sleepSoundFadeOut;

    static void RemoveSleepSoundFadeOut(){
        try {
            if (mHandler != null) {
                if (sleepSoundFadeOut != null) {
                    mHandler.removeCallbacks(sleepSoundFadeOut);
                }
                sleepSoundFadeOut = null;
                mHandler = null;
            }
        } catch (Exception ex) { }
    }

    /**
     * Starts a new sleep sound, then schedules a fade-out to begin 110 seconds before the
     * requested minutes end. For 30 minutes the delay is 1,800,000 - 110,000 = 1,690,000 ms.
     */
    static void StartSleepSound(String filename, int minutes, int duration)
    {
        try {

            File f = new File(ReactContext.getFilesDir() + "/sleepsounds/" + filename);

            // A sound still playing is stopped, with its fade-out, before the new one replaces it.
            StopSleepSound(false);
            // The third argument is minutes * 60 divided by duration in integer arithmetic, so 30
            // and 120 give 15. A duration of 0 throws here, after the old sound was already
            // stopped, and the catch leaves nothing playing.
            mSleepSoundPlayer = new LoopMediaPlayer(ReactContext, f, minutes * 60 / duration);
            mSleepSoundPlayer.start();
            SendSleepSoundStatusUpdate(true);

            sleepSoundFadeOut = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mSleepSoundPlayer != null && mSleepSoundPlayer.isPlaying()) {
                            final float volume = mSleepSoundPlayer.getVolume(); // 0 .. 1
                            // Each step lowers the volume by 0.025 every 2,500 ms, so from full
                            // volume the fade takes about 40 steps, roughly 100 seconds. The
                            // runnable stops reposting once the next volume would not be above
                            // zero, or once the player has stopped.
                            final float newVolume = volume - 0.025f;
                            if (newVolume > 0) {
                                mSleepSoundPlayer.setVolume(newVolume);
                                mHandler.postDelayed(sleepSoundFadeOut, 2500);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            };
            // new Handler() binds to the calling thread's Looper. If that thread has none, the
            // constructor throws and the catch leaves the sound playing with no fade-out
            // scheduled.
            mHandler = new Handler();
            int delay = (minutes * 60 * 1000) - 110000;
            mHandler.postDelayed(sleepSoundFadeOut, delay);
        } catch (Exception ex)  {  }

    }

    //#region service

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Compares full class names against the running-service list. From API 26 that list holds
        // only this app's own services, which is enough to find TrackingService.
        ActivityManager manager = (ActivityManager) getReactApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //#endregion

    @ReactMethod
    public void getbatterypercentage(Callback callback){

        // ACTION_BATTERY_CHANGED is sticky, so registering a null receiver returns the last
        // battery intent without registering anything. The level is scaled to a whole percent by
        // truncation: level 45 with scale 50 gives 90. The plugged state comes from
        // TrackingService.isPlugged.
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = ReactContext.registerReceiver(null, ifilter);

        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        double battery_level = level / (double) scale;

        Intent batteryIntent = ReactContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        boolean isPlugged = TrackingService.isPlugged(plugged);

        callback.invoke((int)(battery_level * 100), isPlugged);
    }

    @ReactMethod
    public void getavailablespace(Callback callback) {

        // Usable bytes on the files folder's volume, sent as a string so the full long reaches
        // JavaScript without rounding.
        File path = new File(ReactContext.getFilesDir().getAbsoluteFile().toString());
        long spaceleft = path.getUsableSpace();

        callback.invoke("" + spaceleft);
    }

    /**
     * Appends an action to the log. When post is set and Wi-Fi is connected, or when force is set,
     * it may also hand back a batch of pending log text for sending. The callback gets the pending
     * file name and body, both empty when nothing is due.
     */
    @ReactMethod
    public void logaction(int what, String info, boolean post, boolean force, Callback callback) {

        if (connManager == null)
            connManager = (ConnectivityManager) ReactContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifi = networkInfo != null && networkInfo.isConnected();

        LogActionResult result = logactioninternal(what, info, post && (isWifi || force), force);

        callback.invoke(result.pendingFileName, result.pendingFileBody);
    }

    /**
     * Cached ConnectivityManager, fetched the first time logaction or onlineinternal needs it.
     */
    static ConnectivityManager connManager;

    @ReactMethod
    public void online(Callback callback) {
        boolean result = onlineinternal();
        callback.invoke(result);
    }

    /**
     * True when the active network reports connected, whether or not it is Wi-Fi.
     */
    boolean onlineinternal(){
        if (connManager == null)
            connManager = (ConnectivityManager) ReactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    static LogActionResult logactioninternal(int what, String info, boolean checksubmit){
        return logactioninternal(what, info, checksubmit, false);
    }

    /**
     * Keeps the log in two files under LOG_FOLDER: current receives new entries, and prev holds
     * the text handed out for sending. When checksubmit is set and more than an hour has passed
     * since lastsent was modified, or force is set, current is renamed to prev and returned as
     * pending. deletelogfile later recreates lastsent, which restarts the hour. A what below zero
     * only performs the check and writes nothing.
     */
    static LogActionResult logactioninternal(int what, String info, boolean checksubmit, boolean force) {
        TrackingService.verifyFolder(TrackingService.LOG_FOLDER, ReactContext);

        File currentFile = new File(ReactContext.getFilesDir() + File.separator + TrackingService.LOG_FOLDER + File.separator + "current");
        boolean currentexists = currentFile.exists();

        String pendingFileName = "";
        String pendingFileBody = "";

        if (currentexists && checksubmit) {
            boolean timeToSubmit = false;

            long now = System.currentTimeMillis();

            File lastsentFile = new File(ReactContext.getFilesDir() + File.separator + TrackingService.LOG_FOLDER + File.separator + "lastsent");
            // Without a lastsent file, the last send is taken as two hours ago, so the first check
            // is already due.
            long last_sent = lastsentFile.exists() ? lastsentFile.lastModified() : now - 1000 * 60 * 60 * 2;

            timeToSubmit = now - last_sent > 1000 * 60 * 60 * 1 || force; // every hour or when forced

            if (timeToSubmit) {
                File prevFile = new File(ReactContext.getFilesDir() + File.separator + TrackingService.LOG_FOLDER + File.separator + "prev");
                String existingText = "";
                // A prev left from an earlier batch is prepended to the new one unless it exceeds
                // 1024 * 242 = 247,808 characters, in which case it is dropped. Either way the old
                // prev is deleted before the rename.
                if (prevFile.exists()) {
                    existingText = TrackingService.loadInternalFile(prevFile);
                    if (existingText.length() > 1024 * 242)
                        existingText = ""; // 242 kb
                    prevFile.delete();
                }
                // If the rename fails, current stays in place and nothing is returned as pending.
                boolean success = currentFile.renameTo(prevFile);
                if (success && prevFile.exists()) {
                    pendingFileName = prevFile.getName();
                    if (existingText.length() > 0) {
                        pendingFileBody = existingText + "\n" + TrackingService.loadInternalFile(prevFile);
                        TrackingService.saveInternal(prevFile, pendingFileBody);
                    } else {
                        pendingFileBody = TrackingService.loadInternalFile(prevFile);
                    }
                }
            }
        }

        if (what >= 0) {
            try {
                long now = System.currentTimeMillis();
                FileOutputStream fos = new FileOutputStream(currentFile, true);
                PrintStream ps = new PrintStream(fos);
                // Each entry is one line appended to current: epoch milliseconds, what and info
                // joined by |.
                ps.print(now + "|" + what + "|" + info + "\n");
                fos.close();
            } catch (IOException ioe) {
            }
        }

        LogActionResult result = new LogActionResult();
        result.pendingFileBody = pendingFileBody;
        result.pendingFileName = pendingFileName;
        return result;
    }

    /**
     * Deletes the named pending log file and recreates lastsent empty. Its modification time then
     * marks this moment as the last send for the hourly check in logactioninternal.
     */
    @ReactMethod
    public void deletelogfile(String filename, Callback callback){
        TrackingService.verifyFolder(TrackingService.LOG_FOLDER, ReactContext);
        File pendingFile = new File(ReactContext.getFilesDir() + File.separator + TrackingService.LOG_FOLDER + File.separator + filename);
        if (pendingFile.exists()) {
            pendingFile.delete();
        }
        File lastsentFile = new File(ReactContext.getFilesDir() + File.separator + TrackingService.LOG_FOLDER + File.separator + "lastsent");
        if (lastsentFile.exists()) {
            lastsentFile.delete();
        }
        try{
            lastsentFile.createNewFile();
        } catch (Exception ex) { }
        callback.invoke();
    }

    @ReactMethod
    public void deleterawindicator(int trackid, Callback callback) {

        // The raw indicator is a file named with the track id followed by -raw in the TRACK_AUDIO
        // folder, for example 42-raw.
        String filename = String.valueOf(trackid) + "-raw";
        TrackingService.verifyFolder(TrackingService.TRACK_AUDIO, ReactContext);

        File file = new File(ReactContext.getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + filename);
        if (file.exists()) {
            file.delete();
        }

        callback.invoke();
    }

    /**
     * This entry point and the TrackingFile ones below pass their arguments to TrackingFile and
     * hand its result straight to the callback.
     */
    @ReactMethod
    public void processrawfile(int trackid, Callback callback) {

        boolean processed = TrackingFile.ProcessRawFile(ReactContext, trackid);

        callback.invoke(processed);
    }

    @ReactMethod
    public void gettrackfileslist(int days, int day_cut_hour, Callback callback){

        String result = TrackingFile.GetTrackFilesList(ReactContext, days, day_cut_hour);

        callback.invoke(result);
    }

    @ReactMethod
    public void gettrackfilesfordb(Callback callback){

        String result = TrackingFile.GetTrackFilesForDB(ReactContext);

        callback.invoke(result);
    }

    @ReactMethod
    public void createsampleaudio(Callback callback){
        TrackingFile.CreateSampleAudio(ReactContext);
        callback.invoke();
    }

    @ReactMethod
    public void deletetrackfile(int trackid, Callback callback){

        TrackingFile.DeleteSleepTrack(ReactContext, trackid, false);

        callback.invoke();
    }

    /**
     * Lists ringtone and alarm sounds as [title, uri] pairs. Each uri joins the cursor's
     * collection URI and the row id with a slash, forming that sound's own URI. An error stops the
     * listing and returns what was gathered so far.
     */
    @ReactMethod
    public void getavailableringtones(Callback callback){
        WritableArray result = Arguments.createArray();

        try {
            RingtoneManager ringtoneManager = new RingtoneManager(ReactContext);
            ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM);
            Cursor alarmsCursor = ringtoneManager.getCursor();

            while (alarmsCursor.moveToNext()) {
                String notificationTitle = alarmsCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                String notificationUri = alarmsCursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + alarmsCursor.getString(RingtoneManager.ID_COLUMN_INDEX);
                WritableArray line = Arguments.createArray();
                line.pushString(notificationTitle);
                line.pushString(notificationUri);
                result.pushArray(line);
            }
        } catch (Exception ex) { }

        callback.invoke(result);
    }

    /**
     * The special value sleepcalculator plays the bundled in_call_alarm resource; any other value
     * is parsed as a URI, such as one returned by getavailableringtones. Playback uses the alarm
     * stream and loops, so it runs until stopwav or another playback releases the shared player.
     * Any setup error is only logged, and the callback still fires.
     */
    @ReactMethod
    public void playringtone(String url, Callback callback) {

        if (player != null) player.release();
        player = new MediaPlayer();
        try {

            if (url.equals("sleepcalculator")) {

                AssetFileDescriptor afd = ReactContext.getResources().openRawResourceFd(R.raw.in_call_alarm);
                if (afd != null) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // The descriptor's file, offset and length are handed to setDataSource, after
                    // which the descriptor can be closed.
                    afd.close();
                }

            } else {

                player.setDataSource(ReactContext, Uri.parse(url));

            }

            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setLooping(true);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            player.prepare();
            player.start();
        } catch (Exception ex) {
            Log.i("sc24", "playringtone:" + ex.toString());
        }

        callback.invoke();
    }

    /**
     * Stops TrackingService, blocks the calling thread for 30 seconds, then starts the service
     * again with an intent that carries no extras. The callback fires only after the restart
     * request.
     */
    @ReactMethod
    public void emulateservicerestart(Callback callback){
        Intent serviceIntent = new Intent(ReactContext, TrackingService.class);
        ReactContext.stopService(serviceIntent);

        try
        {
            Thread.sleep(30000);
        }
        catch (Exception e)
        {
        }

        Intent serviceIntent2 = new Intent(ReactContext, TrackingService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ReactContext.startForegroundService(serviceIntent2);
        } else {
            ReactContext.startService(serviceIntent2);
        }


        callback.invoke();
    }

    /**
     * Collects everything JavaScript needs for one track: data and extra fields from
     * TrackingFile.LoadTrackFile, tags, wav names, whether raw audio exists, and the visualization
     * text. The visualization path starts with "../", which climbs out of files/data, so it
     * resolves to the visualization file inside the track's TRACK_AUDIO folder. The callback
     * arguments are positional.
     */
    @ReactMethod
    public void gettrackfile(int logid, boolean logfileexist, boolean compress, Callback callback) {

        String _id = String.valueOf(logid);

        TrackingFile.LoadTrackFileResult result = TrackingFile.LoadTrackFile(ReactContext, logid, logfileexist, compress);

        String data = result.data;
        String tags = TrackingFile.LoadTags(ReactContext, logid);
        String audiofiles = getaudiofilesinternal(_id, "wav");
        boolean hasraw = getaudiofilesinternal(_id, "raw").length() > 0;

        callback.invoke(data, tags, audiofiles, hasraw, result.quality, loadInternal("../" + TrackingService.TRACK_AUDIO + "/" + logid + "/visualization"), result.listened, result.method, result.data2, result.mic_failed, result.integrated);
    }

    @ReactMethod
    public void getrawtrackdata(int logid, boolean compress, Callback callback){

        String _id = String.valueOf(logid);

        String data = TrackingFile.LoadRawTrackFile(ReactContext, logid, compress);
        String audiofiles = getaudiofilesinternal(_id, "wav");

        callback.invoke(data, audiofiles);
    }

    /**
     * Encodes the whole database file in memory. Base64.DEFAULT breaks lines every 76 characters,
     * and a missing file or a read error gives an empty string.
     */
    @ReactMethod
    public void getdbbase64(Callback callback){

        String result = "";

        File dbfile = new File(ReactContext.getFilesDir() + File.separator + "data" + File.separator + "data.sqlite");
        if (dbfile.exists()) {
            try {
                byte[] bytes = ReadFileToBytes(dbfile);
                result = Base64.encodeToString(bytes, Base64.DEFAULT);
            } catch (Exception ex){

            }
        }

        callback.invoke(result);
    }

    @ReactMethod
    public void getrawaudiofileslist(String logid, Callback callback) {

        String audiofiles = getaudiofilesinternal(logid, "raw");

        callback.invoke(audiofiles);
    }

    /**
     * filenames and visualnames are parallel lists. Every file in the track's audio folder that is
     * not named in filenames is deleted, and each kept file is rescaled and renamed with the
     * visual name at the same position. A logid such as 12-3 uses only the part before the dash,
     * 12. Each output line is the new name, a colon, and the waveform averages.
     */
    @ReactMethod
    public void keepchosenwavs(String logid, String filenames, String visualnames, int graphsize, Callback callback){

        List<String> filenameslist = Arrays.asList(filenames.split(","));
        List<String> visualnameslist = Arrays.asList(visualnames.split(","));

        StringBuilder result = new StringBuilder();

        if (logid.contains("-")){
            logid = logid.split("-")[0];
        }

        File dir = new File(getReactApplicationContext().getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + logid);
        if (dir.exists()) {
            for (File file: dir.listFiles()) {
                String fname = file.getName();
                if (filenameslist.contains(fname) == false){
                    file.delete();
                } else {
                    result.append(AdjustAudioVolumeAndRename(logid, fname, visualnameslist.get(filenameslist.indexOf(fname)), graphsize));
                    result.append("\n");
                }
            }
        }

        callback.invoke(result.toString());
    }

    /**
     * Computes waveform averages for every file in the track's audio folder without changing any
     * file. seedsize sets the group size ProcessWav uses, giving about seedsize averages per file.
     */
    @ReactMethod
    public void getvisualization(String logid, int seedsize, Callback callback) {
        StringBuilder result = new StringBuilder();

        if (logid.contains("-")){
            logid = logid.split("-")[0];
        }

        File dir = new File(getReactApplicationContext().getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + logid);
        if (dir.exists()) {
            for (File file: dir.listFiles()) {
                String fname = file.getName();
                result.append(ProcessWav(logid, fname, "", false, seedsize));
                result.append("\n");
            }
        }

        callback.invoke(result.toString());
    }

    /**
     * Formats a comma-separated list of epoch milliseconds with the locale's short time format,
     * keeping the order. An entry that is not a number becomes n/a, so "abc" alone yields n/a.
     */
    @ReactMethod
    public void formattimes(String timesstring, Callback callback){

        StringBuilder result = new StringBuilder();

        java.text.DateFormat timeformatter = DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
        Calendar localcalendar = Calendar.getInstance();

        boolean first = true;
        for (String t : timesstring.split(",")){

            result.append(first ? "" : ",");

            String time = "n/a";
            try{
                localcalendar.setTimeInMillis(Long.parseLong(t));
                time = timeformatter.format(localcalendar.getTime());
            } catch (Exception ex) { }
            result.append(time);
            first = false;
        }

        callback.invoke(result.toString());
    }

    /**
     * Runs ProcessWav with rename set, so gain is applied and the source file is replaced.
     */
    private String AdjustAudioVolumeAndRename(String logid, String name, String visualname, int size) {
        return ProcessWav(logid, name, visualname, true, size);
    }

    /**
     * Reads 16-bit little-endian PCM after a fixed 44-byte header and returns name:averages, where
     * each average is the mean absolute amplitude of a group of ceil(samples / size) samples. With
     * rename set, it also applies gain, passes the samples without a header to
     * TrackingService.saveAudioData under a new name, and deletes the source. Any exception, such
     * as a file shorter than 44 bytes making a negative array size, is swallowed, and the result
     * keeps the original name with whatever averages were collected.
     */
    private String ProcessWav(String logid, String name, String visualname, boolean rename, int size) {
        StringBuilder result = new StringBuilder();

        String saveas = name;

        File file = new File(getReactApplicationContext().getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + logid + File.separator + name);
        if (file.exists()) {
            try {

                byte[] wavbytes = ReadFileToBytes(file);

                // The standard PCM WAV header is 44 bytes, and everything after it is copied as
                // sample data.
                byte[] shortbytes = new byte[wavbytes.length - 44];
                for (int i = 0 ; i < shortbytes.length; i++){
                    shortbytes[i] = wavbytes[i + 44];
                }

                byte[] shortbytesrenamed = new byte[shortbytes.length];

                float[] myshorts = new float[shortbytes.length / 2];
                float max = 0;
                // An odd trailing byte is no whole sample and is left out.
                for (int i = 0; i + 1 < shortbytes.length; i += 2) {
                    // The low byte is masked to 0..255, while the high byte keeps its sign when
                    // shifted. So bytes 0x10, 0xFF decode to 0xFFFFFF00 | 0x10 = -240.
                    int b1 = shortbytes[i] & 0xff;
                    int b2 = shortbytes[i + 1] << 8;
                    float shortAudioPoint = b1 | b2; // is not a short but an int actually
                    myshorts[i / 2] = shortAudioPoint;
                    if (Math.abs(shortAudioPoint) > max){
                        max = Math.abs(shortAudioPoint);
                    }
                }

                // The gain brings the loudest sample toward 6000 but stays between 1 and 10. A
                // peak of 1500 gives 4. A peak of 300 would give 20 and is capped at 10. A peak of
                // 12000 gives 0.5, which is raised to 1, so loud audio is never made quieter.
                // Silence keeps 1.
                float factor = 1;
                if (max != 0) {
                    factor = 6000 / max;
                    if (factor < 1) {
                        factor = 1;
                    } else if (factor > 10) {
                        factor = 10;
                    }
                }

                int count = 0;
                int totalaverage = 0;
                // For 1000 samples and size 300, group is ceil(3.33) = 4, giving 250 averages. A
                // size of 0 makes the division infinite, and the int cast of infinity is
                // Integer.MAX_VALUE, so all samples form one group that closes at the last sample.
                double group = Math.ceil(myshorts.length / (size * 1.0d));
                boolean first = true;
                for (int i = 0; i < myshorts.length; i++){
                    float fl = myshorts[i];
                    int amplitude;
                    if (rename) {
                        fl = fl * factor;
                    }
                    // Values at or beyond the 16-bit limits are clipped and stored little-endian
                    // as 0x7FFF or 0x8000. Other values are rounded by adding 0.5 before
                    // truncation.
                    if (fl >= Short.MAX_VALUE){
                        shortbytesrenamed[i * 2] = (byte)0xff;
                        shortbytesrenamed[i * 2 + 1] = (byte)0x7f;
                        amplitude = 32767;
                    }
                    else if (fl <= Short.MIN_VALUE){
                        shortbytesrenamed[i * 2] = 0;
                        shortbytesrenamed[i * 2 + 1] = (byte)0x80;
                        amplitude = 32768;
                    }
                    else {
                        int temp = (int)(fl + 0.5f);
                        amplitude = Math.abs(temp);
                        shortbytesrenamed[i * 2] = (byte)(temp & 0xff);
                        shortbytesrenamed[i * 2 + 1] = (byte)((temp >> 8) & 0xff);
                    }
                    totalaverage += amplitude;
                    count++;
                    // A group closes when it holds group samples or at the last sample, so a short
                    // final group is averaged over its own count.
                    if (count == (int)group || i == myshorts.length - 1) {
                        int average = count == 0 ? 0 : totalaverage / count; // average of abs()
                        if (first == false) {
                            result.append(",");
                        }
                        result.append(average);
                        count = 0;
                        totalaverage = 0;
                        first = false;
                    }
                }

                if (rename){
                    // Only a .raw suffix is replaced: 5.raw with visual name A becomes 5_A.wav.
                    saveas = file.getName().replace(".raw", "_" + visualname + ".wav");
                    TrackingService.saveAudioData(saveas, logid, shortbytesrenamed, ReactContext);

                    file.delete();
                }

            } catch (Exception ex) { }
        }

        return saveas + ":" + result.toString();
    }

    /**
     * Reads the whole file into an array sized by its length cast to int, repeating reads until
     * the array is full, because one read may return fewer bytes. The stream is closed even when a
     * read throws.
     */
    byte[] ReadFileToBytes(File file) throws IOException {
        byte[] content = null;
        int len = (int) file.length();
        int cur = 0;          // amount of bytes read

        content = new byte[len];
        byte[] tmp = new byte[len];
        // lets open InputStream to read our data
        FileInputStream fs = new FileInputStream(file);
        try {
            // read bytes while we did not reach EOF and did not fill whole array
            int cr = fs.read(content, cur, len);
            if (cr < len) {
                cur += cr;
                while ((len - cur) > 0) {
                    cr = fs.read(tmp, 0, len - cur);
                    System.arraycopy(tmp, 0, content, cur, cr);
                    cur += cr;
                }
            }
        } catch(IOException e) {
            throw  e;
        } finally {
            fs.close();
        }
        return content;
    }

    /**
     * Returns the lower-cased names in the track's audio folder that end with the lower-cased
     * extension, joined by commas. A logid such as 12-3 uses 12, and a missing folder gives an
     * empty string. The test is a plain suffix match, so raw matches a.raw and also a name that
     * ends in raw without a dot.
     */
    String getaudiofilesinternal(String logid, String extension) {
        extension = extension.toLowerCase();

        if (logid.contains("-")){
            logid = logid.split("-")[0];
        }

        StringBuilder result = new StringBuilder();
        File dir = new File(getReactApplicationContext().getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + logid);
        if (dir.exists()) {
            int count = 0;
            for (File file: dir.listFiles()) {
                String fname = file.getName().toLowerCase();
                if (fname.endsWith(extension)){
                    if (count > 0) {
                        result.append(",");
                    }
                    result.append(fname);
                    count++;
                }
            }
        }
        return result.toString();
    }
}
