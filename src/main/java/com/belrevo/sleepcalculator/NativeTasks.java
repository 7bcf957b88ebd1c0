package com.belrevo.sleepcalculator;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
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

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrevo.DriveServiceHelper;
import com.belrevo.GoogleDriveFileHolder;
import com.belrevo.LogActionResult;
import com.belrevo.LoopMediaPlayer;
import com.belrevo.Notification;
import com.belrevo.WakeUpActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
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
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NativeTasks extends ReactContextBaseJavaModule {
    public static final int REQUEST_CODE_SIGN_IN = 100;
    private static DriveServiceHelper mDriveServiceHelper;
    static boolean Debug;
    public static int ClickedNotificationID;
    public static long ClickedNotificationWakeup;
    public static int ClickedNotificationCycles;
    static Callback logincallback;
    static ReactApplicationContext ReactContext;
    static SQLiteDatabase db;
    MediaPlayer player;
    Callback wavcallback = null;
    static LoopMediaPlayer mSleepSoundPlayer;
    static Runnable sleepSoundFadeOut;
    static Handler mHandler;
    static ConnectivityManager connManager;

    BroadcastReceiver receiverScreenOff;

    public NativeTasks(ReactApplicationContext reactContext)
    {
        super(reactContext);

        ReactContext = getReactApplicationContext();
    }

    @ReactMethod
    public void showtoast(String text)
    {
        Toast.makeText(getReactApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    @ReactMethod
    public void initialload(boolean debug, int testdateepoch, Callback callback)
    {
        Debug = debug;

        Calendar c = Calendar.getInstance();
        int fdow = c.getFirstDayOfWeek();
        boolean mondayfirst = fdow == Calendar.MONDAY;

        String timeformat = "";

        DateFormat df = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        String formatted = df.format(cal.getTime());

        // detect a 12-hour clock and whether its marker is lowercase and/or dotted
        boolean ampm = false;
        boolean lowercaseAMPM = false;
        boolean dottedAMPM = false;
        // The plain "am"/"pm" checks run first, so a dotted form like "a.m." never matches those
        // checks. It falls through to the dotted branches.
        if (formatted.contains("am") || formatted.contains("pm"))
        {
            ampm = true;
            lowercaseAMPM = true;
        }
        else if (formatted.contains("AM") || formatted.contains("PM"))
        {
            ampm = true;
        }
        else if (formatted.contains("a.m.") || formatted.contains("p.m."))
        {
            ampm = true;
            lowercaseAMPM = true;
            dottedAMPM = true;
        }
        else if (formatted.contains("A.M.") || formatted.contains("P.M."))
        {
            ampm = true;
            dottedAMPM = true;
        }

        // step back hour by hour to see if single digit hours get a leading zero
        boolean startWith0 = false;
        // Steps back up to 24 hours from now, so every hour of the day is tried and a 24-hour
        // clock shows a single-digit hour even just after midnight.
        for (int i=0; i < 24; i++)
        {
            cal.add(Calendar.HOUR_OF_DAY, -1);
            formatted = df.format(cal.getTime());
            // A leading zero counts only when it is followed by 1..9. This excludes a zero hour
            // such as "0:30".
            if (formatted.startsWith("0") && formatted.length() > 1 && formatted.charAt(1) >= '1' && formatted.charAt(1) <= '9')
            {
                startWith0 = true;
                break;
            }
        }

        // timeformat is four digits in a fixed order: 12-hour, lowercase marker, leading zero,
        // dotted marker. For example, "h:mm a" with "AM" gives "1000". The JS side reads them by
        // position.
        timeformat = timeformat + ((ampm) ? "1" : "0");
        timeformat = timeformat + ((lowercaseAMPM) ? "1" : "0");
        timeformat = timeformat + ((startWith0) ? "1" : "0");
        timeformat = timeformat + ((dottedAMPM) ? "1" : "0");

        String language = Locale.getDefault().toString();

        String datajson = loadInternal("data");

        boolean isTrackingServiceRunning = isMyServiceRunning(TrackingService.class);

        // Notification click data is read once and reset to 0, so a later load does not replay the
        // same click.
        int id = ClickedNotificationID;
        ClickedNotificationID = 0;
        String wakeup = "" + ClickedNotificationWakeup;
        ClickedNotificationWakeup = 0;
        int cycles = ClickedNotificationCycles;
        ClickedNotificationCycles = 0;

        String devicemodel = "";
        try {
            String manuf = android.os.Build.MANUFACTURER;
            devicemodel = android.os.Build.MODEL;
            if (!devicemodel.startsWith(manuf)) {
                devicemodel = manuf + " " + devicemodel;
            }
        }
        catch (Exception e) {
            devicemodel = "";
        }

        // load all tags once the database has been initialized
        String alltags = "";
        OpenDatabase();
        // A version of 0 means the schema has not been created yet. In that case the Tag table is
        // not queried.
        int dbversion = db.getVersion();
        if (dbversion > 0)
        {
            WritableArray arr = dbqueryinternal("select id,name,enabled from Tag order by name");
            for (int i = 0; i < arr.size(); i++) {
                ReadableArray tag = arr.getArray(i);
                String ordered = "";
                for (int j=0; j < tag.size(); j++)
                    ordered = ordered + ((ordered.length() == 0) ? "" : '"') + tag.getString(j);
                alltags = alltags + ordered + "\n";
            }
        }

        File tracker = new File(ReactContext.getFilesDir() + File.separator +"tracker");
        boolean trackerAvailable = tracker.exists();

        boolean sleepsoundplaying = false;
        try
        {
            sleepsoundplaying = mSleepSoundPlayer != null && mSleepSoundPlayer.isPlaying();
        }
        catch (Exception e){}

        DateFormat ds = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
        // The epoch is in seconds. It is widened to long before multiplying by 1000, because the
        // int product overflows for dates after early 1970.
        String testdate = ds.format(new Date((long)testdateepoch * 1000));

        // The JS side depends on the order of these arguments. Reordering them breaks the
        // receiving side.
        callback.invoke(timeformat, mondayfirst ? 1 : 0, language, devicemodel, 148, datajson, isTrackingServiceRunning, id, wakeup, true, alltags, dbversion, trackerAvailable, cycles, sleepsoundplaying, testdate);
    }

    public static void OpenDatabase()
    {
        OpenDatabase(ReactContext);
    }

    public static void OpenDatabase(Context context)
    {
        // Reuses the shared static handle and only opens a new one when it is null or has been
        // closed, for example by backup or restore.
        if (db == null || !db.isOpen())
            db = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir() + File.separator + "data" + File.separator + "data.sqlite"), null);
    }

    @ReactMethod
    public void dbopen(Callback callback)
    {
        OpenDatabase();
        callback.invoke(db.getVersion());
    }

    @ReactMethod
    public void dbclose(Callback callback)
    {
        CloseDatabase();
        callback.invoke();
    }

    void CloseDatabase()
    {
        if (db != null)
        {
            db.close();
            db = null;
        }
    }

    @ReactMethod
    public void dbsetversion(int version, Callback callback)
    {
        OpenDatabase();
        db.setVersion(version);
        callback.invoke();
    }

    @ReactMethod
    public void dbquery(String query, Callback callback)
    {
        WritableArray arr = dbqueryinternal(query);
        callback.invoke(arr);
    }

    public static WritableArray dbqueryinternal(String query)
    {
        OpenDatabase();
        WritableArray arr = Arguments.createArray();
        // Every column is returned as a string, whatever its SQLite type. NULL values come back
        // through getString as null.
        Cursor data = db.rawQuery(query, null);
        int columns = data.getColumnCount();
        while (data.moveToNext())
        {
            WritableArray rec = Arguments.createArray();
            for (int i=0; i < columns; i++)
                rec.pushString(data.getString(i));
            arr.pushArray(rec);
        }
        data.close();
        return arr;
    }

    @ReactMethod
    public void dbexec(String query, Callback callback)
    {
        String err = "";
        try
        {
            dbexecinternal(query);
        }
        catch (Exception e)
        {
            // Errors are returned as text, and an empty string means success. dbexecinternal
            // itself lets exceptions propagate.
            err = e.toString();
        }
        callback.invoke(err);
    }

    public static void dbexecinternal(String query)
    {
        dbexecinternal(query, ReactContext);
    }

    public static void dbexecinternal(String query, Context context)
    {
        OpenDatabase(context);
        db.execSQL(query);
    }

    @ReactMethod
    public void hasrecordpermission(Callback callback)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            callback.invoke(getReactApplicationContext().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        else
            callback.invoke(true);
    }

    @ReactMethod
    public void haswakeupnotificationpermission(Callback callback)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            boolean enabled = NotificationManagerCompat.from(ReactContext).areNotificationsEnabled();
            if (enabled)
            {
                NotificationChannel channel = TrackingService.CreateNotificationChannelIfNeeded("sleep_calculator_03", ReactContext);
                // Notifications count as allowed only when they are enabled for the app and this
                // channel is not set to IMPORTANCE_NONE.
                enabled = (channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
            }
            callback.invoke(enabled);
        }
        else
            callback.invoke(true);

    }

    @ReactMethod
    public void requestnotificationpermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            try
            {
                Activity activity = getReactApplicationContext().getCurrentActivity();
                activity.requestPermissions(
                        new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                        200);
            }
            catch (NullPointerException e)
            {
                WritableMap params = Arguments.createMap();
                params.putInt("result", -1);
                emitJSEvent("onPermissionGrantResult", params);
            }
        }
    }

    @ReactMethod
    public void batteryoptimized(Callback callback)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            PowerManager pm = (PowerManager) ReactContext.getSystemService(Context.POWER_SERVICE);
            // Returns true when the app is still subject to battery optimization. Before Android M
            // there is no such restriction, so the answer is false.
            callback.invoke(pm != null && !pm.isIgnoringBatteryOptimizations(ReactContext.getPackageName()));
        }
        else
            callback.invoke(false);
    }

    @ReactMethod
    public void requestrecordpermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                Activity activity = getReactApplicationContext().getCurrentActivity();
                activity.requestPermissions(
                        new String[]{ Manifest.permission.RECORD_AUDIO },
                        200);
            }
            catch (NullPointerException e)
            {
                WritableMap params = Arguments.createMap();
                params.putInt("result", -1);
                emitJSEvent("onPermissionGrantResult", params);
            }
        }
    }

    static byte[] ShortsToBytes(short[] data)
    {
        // Two bytes are written per short in little-endian order, the byte order of PCM WAV data.
        // For example, 0x1234 becomes 34 12.
        ByteBuffer bb = ByteBuffer.allocate(data.length * 2);

        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.asShortBuffer().put(data);

        return bb.array();
    }

    static void emitJSEvent(String eventname, WritableMap data)
    {
        if (ReactContext == null)
            return;

        try
        {
            ReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventname, data);
        }
        catch (Exception e)
        {
        }
    }

    @ReactMethod
    public void starttracking(boolean screen_on, int alarm_hour, int alarm_minute, boolean track_noise, int stop_hours, int noise_mode, int smart_alarm_window, String selected_tags, String ringtone_url, int tracking_method, int snooze_time)
    {
        Intent startIntent = new Intent(ReactContext, TrackingService.class);
        startIntent.putExtra("screen_on", screen_on);
        startIntent.putExtra("alarm_hour", alarm_hour);
        startIntent.putExtra("alarm_minute", alarm_minute);
        startIntent.putExtra("track_noise", track_noise);
        startIntent.putExtra("stop_hours", stop_hours);
        startIntent.putExtra("snooze_time", snooze_time);
        startIntent.putExtra("noise_mode", noise_mode);
        startIntent.putExtra("smart_alarm_window", smart_alarm_window);
        startIntent.putExtra("selected_tags", selected_tags);
        startIntent.putExtra("ringtone_url", ringtone_url);
        startIntent.putExtra("tracking_method", tracking_method);

        // From Android O a background start must use startForegroundService. The service then has
        // to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ReactContext.startForegroundService(startIntent);
        else
            ReactContext.startService(startIntent);
    }

    @ReactMethod
    public void showalarm(Callback callback)
    {
        Intent resultIntent = new Intent(getReactApplicationContext(), WakeUpActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(resultIntent);

        callback.invoke();
    }

    @ReactMethod
    public void getlocalization(String language, Callback callback)
    {
        String localization = GetLocalizationInternal(language);
        callback.invoke(localization);
    }

    String GetLocalizationInternal(String language)
    {
        Field[] fields = R.raw.class.getFields();
        Resources res = ReactContext.getResources();
        for(int i = 0; i < fields.length; i++)
        {
            try {
                String name = fields[i].getName();
                Log.i("sc24", name);
                if (name.contains("loc_" + language)) {
                    int resourceID = fields[i].getInt(fields[i]);
                    InputStream locstream = res.openRawResource(resourceID);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = locstream.read(buffer)) > 0) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                    String atext = byteArrayOutputStream.toString("UTF-8");
                    locstream.close();
                    return atext;
                }
            }
            catch(Exception e){
                Log.i("sc24", e.toString());
            }
        }

        return "";
    }

    @ReactMethod
    public void copydata(Callback callback)
    {
        // The internal track folder is created before copying so the targets exist.
        TrackingService.verifyFolder(TrackingFile.TRACK_FOLDER_INTERNAL, getReactApplicationContext());

        try
        {
            //Copy tracking files
            File sdcard = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/sc24/trackdata");
            File[] folder_files = sdcard.listFiles();
            for (File file_from: folder_files) {
                File file_to = new File(getReactApplicationContext().getFilesDir() + File.separator + TrackingFile.TRACK_FOLDER_INTERNAL + File.separator + file_from.getName());
                // Files are only copied on Android O and later, because Files.copy needs that API
                // level. Earlier versions still count and report as if the files were copied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    Files.copy(file_from.toPath(), file_to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            Toast.makeText(getReactApplicationContext(), "done copying text files", Toast.LENGTH_LONG).show();

            //copy wav files
            sdcard = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/sc24/trackaudio");
            folder_files = sdcard.listFiles();
            for (File folder_from: folder_files) {
                File folder_to = new File(getReactApplicationContext().getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + folder_from.getName());
                if (folder_to.exists() == false)
                    folder_to.mkdir();
                File[] audio_files = folder_from.listFiles();
                for(File file_from: audio_files)
                {
                    File file_to = new File(getReactApplicationContext().getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + folder_from.getName() + File.separator + file_from.getName());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        Files.copy(file_from.toPath(), file_to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Toast.makeText(getReactApplicationContext(), "done copying wav files", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            Toast.makeText(getReactApplicationContext(), "Exception: " + e.toString(), Toast.LENGTH_LONG).show();
            Log.i("SC24", e.toString());
            e.printStackTrace();
        }


        //Copy data files
        try
        {
            int copied = 0;
            File sdcard = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/sc24/data");
            File[] folder_files = sdcard.listFiles();
            for (File file_from: folder_files) {
                File file_to = new File(getReactApplicationContext().getFilesDir() + File.separator + "data" + File.separator + file_from.getName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    Files.copy(file_from.toPath(), file_to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                copied++;
            }
            Toast.makeText(getReactApplicationContext(), "Copied " + copied + " files", Toast.LENGTH_LONG).show();
        }
        catch (Exception e)
        {
            Toast.makeText(getReactApplicationContext(), "Exception: " + e.toString(), Toast.LENGTH_LONG).show();
            Log.i("SC24", e.toString());
            e.printStackTrace();
        }

        callback.invoke();
    }

    @ReactMethod
    public void testsmartalarm(Callback callback)
    {
		Log.i("sc24", "testsmartalarm");

        String testdata = "26378.0,25019.0,26021.0,30435.0,24258.0,26154.0,32606.0,117420.0,40759.0,34316.0,29797.0,26623.0,26298.0,24485.0,21773.0,23553.0,23790.0,34061.0,29866.0,27197.0,25181.0,23843.0,29555.0,22172.0,24041.0,23696.0,23184.0,48972.0,45206.0,54986.0,29364.0,30958.0,69357.0,70877.0,32721.0,41040.0,31814.0,24537.0,23326.0,23665.0,29958.0,24160.0,25718.0,25731.0,24786.0,26104.0,23654.0,24526.0,22710.0,22630.0,23169.0,25437.0,22554.0,26153.0,41472.0,61017.0,44208.0,50816.0,41695.0,28958.0,30064.0,26826.0,26897.0,24827.0,25663.0,26929.0,27026.0,22217.0,22994.0,24395.0,25177.0,26210.0,25411.0,24208.0,23223.0,22510.0,46237.0,23902.0,22760.0,25719.0,53664.0,87594.0,33627.0,54881.0,41434.0,31319.0,31383.0,78793.0,33357.0,28942.0,43988.0,27682.0,24797.0,25712.0,23418.0,22413.0";
        String[] maximums = testdata.split("\\,");
        SmartAlarmHelper2 helper = new SmartAlarmHelper2(8000, 60, true, 1615098439, getReactApplicationContext());
        for (String maximum : maximums)
        {
            if (maximum.length() == 0)
                continue;
            long max = (long)Double.parseDouble(maximum);
            helper.AddFilteredSecond(max);
        }
        Log.i("sc24", "done");

        callback.invoke();
    }

    boolean maskBackup(File frombackup, File tobackup)
    {
        FileInputStream inStream = null;
        FileOutputStream outStream= null;

        try
        {
            inStream = new FileInputStream(frombackup);
            outStream = new FileOutputStream(tobackup);

            byte[] buffer = new byte[1024];

            int length;
            // Works in 1024-byte chunks and only transforms the bytes actually read, so the output
            // length always equals the input length.
            while ((length = inStream.read(buffer)) != -1)
            {
                // swap the high and low nibble of every byte
                for (int i=0; i < length; i++)
                    buffer[i] = (byte)((buffer[i] & 0xff) << 4 | (buffer[i] & 0xff) >>> 4);

                outStream.write(buffer, 0, length);
            }

            inStream.close();
            outStream.close();
        }
        catch (Exception e)
        {
            // Any failure returns false. The finally block still closes both streams, and a second
            // close of an already closed stream is harmless.
            return false;
        }
        finally
        {
            try{
                if (inStream != null) inStream.close();
                if (outStream != null) outStream.close();
            }
            catch (Exception e) {
                return false;
            }
        }

        return true;
    }

    @ReactMethod
    public void loginstatus(Callback callback)
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ReactContext);
        callback.invoke(account != null, account != null ? account.getEmail() : "");
    }

    @ReactMethod
    public void backupstatus(Callback callback)
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ReactContext);
        if (account != null)
        {
            mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(ReactContext, account, "Sleep Calculator Expert"));

            mDriveServiceHelper.searchFile("sleep_app_backup.sc", "application/zip")
                    .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                        @Override
                        public void onSuccess(List<GoogleDriveFileHolder> googleDriveFileHolderList) {
                            Gson gson = new Gson();
                            callback.invoke(true, gson.toJson(googleDriveFileHolderList));
                            Log.i("sc24", "searchFile onSuccess: " + gson.toJson(googleDriveFileHolderList));
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            callback.invoke(false, "");
                            Log.i("sc24", "searchFile onFailure: " + e.getMessage());
                        }
                    });
        }
        else {
            callback.invoke(false, "");
        }

    }

    @ReactMethod
    public void logout(final Callback callback)
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ReactContext);
        if (account != null)
        {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .build();

            GoogleSignInClient client = GoogleSignIn.getClient(ReactContext, signInOptions);

            client.signOut();
        }

        callback.invoke();
    }

    @ReactMethod
    public void login(Callback callback)
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ReactContext);
        if (account == null)
        {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                            .requestEmail()
                            .build();

            GoogleSignInClient client = GoogleSignIn.getClient(ReactContext, signInOptions);

            logincallback = callback;
            ReactContext.startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN, Bundle.EMPTY);
        }
        else {
            callback.invoke(account.getEmail());
        }
    }

    @ReactMethod
    public void deletebackup(String backupfileid, final Callback callback)
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ReactContext);
        if (account != null)
        {
            mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(ReactContext, account, "Sleep Calculator Expert"));
            mDriveServiceHelper.deleteFolderFile(backupfileid)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            callback.invoke(true);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            callback.invoke(false);
                        }
                    });
        }
        else {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void backup(final Callback callback)
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ReactContext);
        if (account != null) {
            mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(ReactContext, account, "Sleep Calculator Expert"));

            File frombackup = new File(ReactContext.getFilesDir() + File.separator + "data" + File.separator + "data.sqlite");
            File tobackup = new File(ReactContext.getFilesDir() + File.separator + "data" + File.separator + "data.enc");

            // The database is closed before its file is copied so the copy sees a consistent file.
            // It is reopened straight away, before the upload finishes, because the upload only
            // reads the masked copy.
            CloseDatabase();
            maskBackup(frombackup, tobackup);
            OpenDatabase();

            Log.i("sc24", "before uploading");
            mDriveServiceHelper.uploadFile(
                    tobackup, "application/zip", "sleep_app_backup.sc", null)
                    .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                        @Override
                        public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                            try
                            {
                                // The masked copy is deleted on both success and failure so no
                                // stale data.enc is left behind.
                                tobackup.delete();
                            }
                            catch(Exception e){}
                            Gson gson = new Gson();
                            callback.invoke(true, gson.toJson(googleDriveFileHolder));
                            Log.i("sc24", "uploadFile onSuccess: " + gson.toJson(googleDriveFileHolder));
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            try
                            {
                                tobackup.delete();
                            }
                            catch(Exception e2){}
                            callback.invoke(false, "");
                            Log.i("sc24", "uploadFile onFailure: " + e.getMessage());
                        }
                    });

        }
        else {
            callback.invoke(false, "");
        }
    }

    @ReactMethod
    public void restore(String backupfileid, final Callback callback)
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ReactContext);
        if (account != null)
        {
            mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(ReactContext, account, "Sleep Calculator Expert"));

            // The database stays closed during the whole download so data.sqlite can be
            // overwritten. Both callbacks reopen it, and the version is reported from the reopened
            // file.
            CloseDatabase();

            final File tobackup = new File(ReactContext.getFilesDir() + File.separator + "data" + File.separator + "data.enc");
            final File dbfile = new File(ReactContext.getFilesDir() + File.separator + "data" + File.separator + "data.sqlite");

            mDriveServiceHelper.downloadFile(tobackup, backupfileid)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            // Unmasks the downloaded file directly over data.sqlite, replacing the
                            // current database.
                            maskBackup(tobackup, dbfile);
                            try
                            {
                                tobackup.delete();
                            }
                            catch(Exception e){}
                            OpenDatabase();
                            Log.i("sc24", "downloadFile onSuccess");
                            callback.invoke(true, db.getVersion());
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                            try
                            {
                                tobackup.delete();
                            }
                            catch(Exception e2){}

                            OpenDatabase();

                            Log.i("sc24", "downloadFile onFailure");
                            callback.invoke(false, db.getVersion());
                        }
                    });
        }
        else {
            // The database is not closed on this path, but db must already be open here or this
            // call throws.
            callback.invoke(false, db.getVersion());
        }
    }

    @ReactMethod
    public void testbackup(final Callback callback)
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ReactContext);
        if (account == null)
        {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                            .requestEmail()
                            .build();

            GoogleSignInClient client = GoogleSignIn.getClient(ReactContext, signInOptions);

            Log.i("sc24", "before startActivityForResult");
            ReactContext.startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN, Bundle.EMPTY);
            Log.i("sc24", "after startActivityForResult");
        }
        else
        {
            Log.i("sc24", "account email: " + account.getEmail());
            mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(ReactContext, account, "Sleep Calculator Expert"));
        }

        callback.invoke();
    }

    public static void HandleSignInResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            GoogleSignIn.getSignedInAccountFromIntent(data)
                    .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                        @Override
                        public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                            Log.i("sc24", "Signed in as " + googleSignInAccount.getEmail());
                            mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(ReactContext, googleSignInAccount, "Sleep Calculator Expert"));

                            Log.d("sc24", "handleSignInResult: " + mDriveServiceHelper);
                            // The stored login callback is invoked at most once and then cleared.
                            // A sign-in result with no pending login, such as one from testbackup,
                            // only updates the drive helper.
                            if (logincallback != null)
                            {
                                logincallback.invoke(googleSignInAccount.getEmail());
                                logincallback = null;
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e("sc24", "Unable to sign in.", e);
                            if (logincallback != null)
                            {
                                logincallback.invoke("");
                                logincallback = null;
                            }
                        }
                    });
        }
        else
        {
            if (logincallback != null)
            {
                logincallback.invoke("");
                logincallback = null;
            }
        }
    }

    @ReactMethod
    public void setkeepscreenon(boolean keepscreenon)
    {
        try {
            this.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (keepscreenon)
                            getCurrentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        else
                            getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @ReactMethod
    public void registerScreenOffReceiver()
    {
        // Any earlier receiver is unregistered first, so repeated calls never stack up screen-off
        // events.
        if (receiverScreenOff != null)
        {
            try
            {
                ReactContext.unregisterReceiver(receiverScreenOff);
            }
            catch (Exception e)
            {
                //ignore
            }
        }
        // The receiver is one-shot. It unregisters itself after the first screen-off event, and JS
        // must register again to hear the next one.
        receiverScreenOff = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("sc24", "receiverScreenOff: ");
                WritableMap params = Arguments.createMap();
                params.putBoolean("test", true);
                emitJSEvent("onScreenOff", params);
                try
                {
                    ReactContext.unregisterReceiver(receiverScreenOff);
                }
                catch (Exception e)
                {
                    //ignore
                }
                receiverScreenOff = null;
            }
        };
        ReactContext.registerReceiver(receiverScreenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @ReactMethod
    public void setdrawoverlockscreen(boolean drawoverlockscreen)
    {
        setdrawoverlockscreeninternal(drawoverlockscreen);
    }

    public static void setdrawoverlockscreeninternal(boolean drawoverlockscreen)
    {
        if (ReactContext == null)
            return;
        try {
            ReactContext.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Activity activity = ReactContext.getCurrentActivity();

                        if (drawoverlockscreen)
                        {
                            // From O_MR1 the window flags are replaced by activity methods.
                            // requestDismissKeyguard only asks the system, and a secure lock
                            // screen still has to be unlocked by the user.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                            {
                                activity.setShowWhenLocked(true);
                                activity.setTurnScreenOn(true);
                                KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                                if (keyguardManager != null)
                                    keyguardManager.requestDismissKeyguard(activity, null);
                            }
                            else
                                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                        }
                        else
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                            {
                                activity.setShowWhenLocked(false);
                                activity.setTurnScreenOn(false);
                            }
                            else
                                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                        }
                    } catch (Exception e) {
                    	Log.i("sc24", e.toString());
                    }
                }
            });
        } catch (Exception e) {
        	Log.i("sc24", e.toString());
        }
    }

    @ReactMethod
    public void stoptracking()
    {
        stopservice();
    }

    public static void stopservice()
    {
        // Only receivers registered with LocalBroadcastManager for "STOP_TRACKING" see this
        // broadcast. The service is not stopped directly.
        LocalBroadcastManager.getInstance(ReactContext).sendBroadcast(new Intent("STOP_TRACKING"));
    }

    @ReactMethod
    void playwav(String foldername, String filename, final Callback callback)
    {
        // A clip or ringtone still playing is released before its player is replaced.
        if (player != null)
            player.release();
        player = new MediaPlayer();

        try {
            wavcallback = callback;

            player.setDataSource(getReactApplicationContext().getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + foldername + File.separator + filename);

            player.setLooping(false);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player releases itself when the clip ends, and the pending callback then
                    // fires once.
                    mp.release();

                    if (wavcallback != null) {
                        wavcallback.invoke();
                        wavcallback = null;
                    }
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                }
            });
            player.prepare();
            player.start();
        }
        catch (Exception e)
        {
            Log.i("sc24", "1:" + e.toString());
            // A clip that cannot be played is released and its callback answered at once.
            player.release();
            wavcallback = null;
            callback.invoke();
        }
    }

    @ReactMethod
    void stopwav(final Callback callback)
    {
        try {
            if (player != null)
            {
                // Stop and the callback only happen while the clip is playing. The outer callback
                // is always invoked.
                if (player.isPlaying())
                {
                    player.stop();
                    player.release();
                    if (wavcallback != null) {
                        wavcallback.invoke();
                        wavcallback = null;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        callback.invoke();
    }

    public static void SendNotificationEvent(int id, long wakeup, int cycles)
    {
        try {
            if (ReactContext != null) {
                WritableMap params = Arguments.createMap();
                params.putInt("id", id);
                params.putString("wakeup", "" + wakeup);
                params.putString("cycles", "" + cycles);

                ReactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onNotificationClicked", params);
            }
        }
        catch (Exception e)
        {
        }
    }

    @ReactMethod
    public void save(String filename, String text, Callback callback)
    {
        // The data folder is ensured first so the write does not fail on a fresh install.
        TrackingService.verifyFolder("data", getReactApplicationContext());
        File file = new File(getReactApplicationContext().getFilesDir() + File.separator + "data" + File.separator + filename);
        TrackingService.saveInternal(file, text);
        callback.invoke();
    }

    @ReactMethod
    public void share(String fromfilePath, String intenttext, Callback callback)
    {
        TrackingService.verifyFolder("share", getReactApplicationContext());
        File file = new File(getReactApplicationContext().getFilesDir() + File.separator + "share" + File.separator + "share.png");
        // The image is always copied to the same share.png file, so each share overwrites the
        // previous one.
        if (copyBinaryFile(fromfilePath, file.getAbsolutePath()))
        {
            try
            {
                // The authority must match the FileProvider declared in the manifest, otherwise
                // getUriForFile throws and the "Unable to share" toast appears.
                Uri fileUri =  FileProvider.getUriForFile(ReactContext, "com.belrevo.sleepcalculator.fileprovider", file);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                shareIntent.setType("image/png");
                shareIntent = Intent.createChooser(shareIntent, "Share using");
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ReactContext.startActivity(shareIntent);
            } catch(Exception e) {
                Log.i("sc24", e.toString());
                Toast.makeText(ReactContext, "Unable to share", Toast.LENGTH_SHORT).show();
            }
        }

        callback.invoke();
    }

    public boolean copyBinaryFile(String in, String out) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(in).getChannel();
            outChannel = new FileOutputStream(out).getChannel();
            // transferFrom copies from position 0 and writes at most inChannel.size() bytes.
            outChannel.transferFrom(inChannel, 0, inChannel.size());

            inChannel.close();
            outChannel.close();
            return true;
        }
        catch (Exception e)
        {
            Log.i("sc24", e.toString());
        }
        finally {
            try
            {
                if (inChannel != null) inChannel.close();
                if (outChannel != null) outChannel.close();
            }
            catch (Exception e){}
        }
        return false;
    }

    @ReactMethod
    public void changenavigationbarcolor(String color, Callback callback) {
        changenavigationbarcolorinternal(color, this.getCurrentActivity());
        callback.invoke();
    }

    public static void changenavigationbarcolorinternal(final String color, final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
            try {
                final Window window = activity.getWindow();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // parseColor accepts forms such as "#RRGGBB". An invalid string throws
                        // inside the UI runnable, where the surrounding try does not catch it.
                        window.setNavigationBarColor(Color.parseColor(String.valueOf(color)));
                        setNavigationBarTheme(activity, false);
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * From O the light-navigation flag switches the navigation bar icons to dark. Passing false
     * here keeps the icons light.
     */
    public static void setNavigationBarTheme(Activity activity, Boolean light) {
        if (activity == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Window window = activity.getWindow();
            int flags = window.getDecorView().getSystemUiVisibility();
            if (light)
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            else
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    @ReactMethod
    public void delete(String filename, Callback callback)
    {
        // The path is taken relative to the files directory, so "x" and "/x" name the same file.
        if (!filename.startsWith(File.separator))
            filename = File.separator + filename;

        File file = new File(ReactContext.getFilesDir() + filename);
        if (file.exists())
            file.delete();

        callback.invoke();
    }

    @ReactMethod
    public void load(String filename, Callback callback) {
        String data = loadInternal(filename);
        callback.invoke(data);
    }

    public String loadInternal(String filename) {
        TrackingService.verifyFolder("data", getReactApplicationContext());
        File file = new File(getReactApplicationContext().getFilesDir() + File.separator + "data" + File.separator + filename);
        String data = TrackingService.loadInternalFile(file);
        return data;
    }

    public static int languageFromSettings()
    {
        try {
            TrackingService.verifyFolder("data", ReactContext);
            File file = new File(ReactContext.getFilesDir() + File.separator + "data" + File.separator + "data");

            String data = TrackingService.loadInternalFile(file);
            // Reads the number that follows "settings_language": up to the next comma without
            // parsing JSON. The value must be followed by a comma, and on any miss the result is
            // 0.
            String[] parts = data.split("\\\"settings_language\\\":");
            if (parts.length > 1)
            {
                String[] values = parts[1].split(",");
                if (values.length > 1)
                    return Integer.parseInt(values[0]);
            }
        }
        catch(Exception e) {
        }

        return 0;
    }

    @ReactMethod
    public void readfolder(String folder, Callback callback)
    {
        StringBuilder builder = new StringBuilder();
        try
        {
            File dir = new File(getReactApplicationContext().getFilesDir() + folder);
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                for(File file: files)
                {
                    builder.append(file.getName());
                    builder.append(",");
                }
            }
        }
        catch (Exception e)
        {
        }
        callback.invoke(builder.toString());
    }

    @ReactMethod
    public void createpinknoise(Callback callback)
    {
        TrackingFile.CreatePinkNoise(ReactContext);
        callback.invoke();
    }

    @ReactMethod
    public void downloadfile(String link, String folder, String filename, Callback callback)
    {
        boolean success = false;
        BufferedInputStream bufin = null;
        BufferedOutputStream bufout = null;
        try
        {
            TrackingService.verifyFolder(folder, getReactApplicationContext());
            File file = new File(getReactApplicationContext().getFilesDir() + "/" + folder + "/" + filename);
            int count;
            URL url = new URL(link);

            bufin = new BufferedInputStream(url.openStream());
            FileOutputStream fileOS = new FileOutputStream(file);
            bufout = new BufferedOutputStream(fileOS, 1024);
            byte[] data = new byte[1024];
            // read returns -1 only at end of stream. A zero-length read keeps looping.
            while ((count = bufin.read(data, 0, 1024)) >= 0) {
                bufout.write(data, 0, count);
            }
            fileOS.flush();
            bufout.flush();
            fileOS.close();
            bufout.close();
            bufin.close();

            success = true;
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (bufout != null) bufout.close();
                if (bufin != null) bufin.close();
            }
            catch (Exception e)
            {
            }
        }

        callback.invoke(success);
    }

    @ReactMethod
    public void playsleepsound(String filename, int timetofadeoutminutes, int duration)
    {
        StartSleepSound(filename, timetofadeoutminutes, duration);
    }

    @ReactMethod
    public void stopsleepsound(Callback callback)
    {
        StopSleepSound(false);
        callback.invoke();
    }

    static void SendSleepSoundStatusUpdate(boolean state)
    {
        try
        {
            Intent intent = new Intent("SLEEP_SOUND_STATUS");
            intent.putExtra("playing", state);
            LocalBroadcastManager.getInstance(ReactContext).sendBroadcast(intent);
        }
        catch (Exception e)
        {
            Log.i("sc24", e.toString());
        }
    }

    static void onSleepSoundFinished()
    {
        try {
            WritableMap args = Arguments.createMap();
            args.putInt("test", 1);
            emitJSEvent("onSleepSoundFinished", args);
        } catch (Exception e) {
            Log.i("sc24", e.toString());
        }
    }

    static void StopSleepSound()
    {
        StopSleepSound(true);
    }

    static void StopSleepSound(boolean sendsignal)
    {
        try
        {
            // The player is only stopped and cleared while it is playing. A paused or finished
            // player keeps its reference.
            if (mSleepSoundPlayer != null && mSleepSoundPlayer.isPlaying()) {
                mSleepSoundPlayer.stop();
                mSleepSoundPlayer = null;
            }

            if (sendsignal)
                onSleepSoundFinished();

            // Cancels any pending fade step so it cannot act on a later player.
            RemoveSleepSoundFadeOut();
        }
        catch (Exception e)
        {

        }

        // The status broadcast is sent even if stopping threw, so listeners always see
        // playing=false.
        SendSleepSoundStatusUpdate(false);
    }

    static void RemoveSleepSoundFadeOut()
    {
        try
        {
            if (mHandler != null)
            {
                if (sleepSoundFadeOut != null)
                    mHandler.removeCallbacks(sleepSoundFadeOut);
                sleepSoundFadeOut = null;
                mHandler = null;
            }
        }
        catch (Exception e){

        }
    }

    static void StartSleepSound(String filename, int timetofadeoutminutes, int duration)
    {
        // A sleep sound still playing is stopped with its fade-out before the new one starts.
        StopSleepSound(false);
        try
        {
            File file = new File(ReactContext.getFilesDir() + "/sleepsounds/" + filename);
            // The loop count is the fade-out time in seconds divided by the clip duration. For
            // example, 30 minutes with a 120 s clip gives 1800 / 120 = 15 loops. A duration of 0
            // throws, and the catch below leaves nothing playing.
            mSleepSoundPlayer = new LoopMediaPlayer(ReactContext, file, timetofadeoutminutes * 60 / duration);
            mSleepSoundPlayer.start();
            SendSleepSoundStatusUpdate(true);

            sleepSoundFadeOut = new Runnable()
            {
                public void run()
                {
                    try {
                        if (mSleepSoundPlayer != null && mSleepSoundPlayer.isPlaying()) {
                            float currentVolume = mSleepSoundPlayer.getVolume() - 0.025f;
                            // Reschedules itself only while the volume stays above zero, so the
                            // chain stops on its own once the volume would reach zero or playback
                            // stops.
                            if (currentVolume > 0) {
                                mSleepSoundPlayer.setVolume(currentVolume);
                                mHandler.postDelayed(sleepSoundFadeOut, 2500);
                            }
                        }
                    }
                    catch (Exception e){
                    }
                }
            };

            mHandler = new Handler();
            // The fade begins 110 s before the end of the sleep time. Steps of 0.025 every 2.5 s
            // take 1.0 down to 0 in 40 steps, which is 100 s, so the volume reaches silence about
            // 10 s before the end.
            mHandler.postDelayed(sleepSoundFadeOut, timetofadeoutminutes * 60000 - 110000);
        }
        catch (Exception e)
        {
            //do nothing
        }
    }

    @ReactMethod
    public void emulateservicerestart(Callback callback)
    {
        Intent stopIntent = new Intent(ReactContext, TrackingService.class);
        ReactContext.stopService(stopIntent);

        try {
            // Blocks the calling bridge thread for 30 s between stopping and restarting the
            // service.
            Thread.sleep(30000);
        }
        catch(Exception e){}

        Intent startIntent = new Intent(ReactContext, TrackingService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ReactContext.startForegroundService(startIntent);
        else
            ReactContext.startService(startIntent);

        callback.invoke();
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getReactApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Matches running services by class name only.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @ReactMethod
    public void gettrackfile(int epoch, boolean sample, boolean compress, Callback callback)
    {
        String shortname = String.valueOf(epoch);

        TrackingFile.LoadTrackFileResult result = TrackingFile.LoadTrackFile(ReactContext, epoch, sample, compress);

        String tags = TrackingFile.LoadTags(ReactContext, epoch);

        String wavfiles = getaudiofilesinternal(shortname, "wav");
        // Raw audio counts as present when at least one file ends in "raw".
        boolean hasraw = getaudiofilesinternal(shortname, "raw").length() > 0;

        // The "../" steps out of the data folder that loadInternal prefixes, to reach the audio
        // folder of this track.
        String visualization = loadInternal("../" + TrackingService.TRACK_AUDIO + "/" + String.valueOf(epoch) + "/" + "visualization");

        callback.invoke(result.data, tags, wavfiles, hasraw, result.quality, visualization, result.listened, result.method, result.data2, result.mic_failed);
    }

    @ReactMethod
    public void getrawtrackdata(int epoch, boolean compress, Callback callback)
    {
        String shortname = String.valueOf(epoch);
        String data = TrackingFile.LoadRawTrackFile(ReactContext, epoch, compress);
        String filelist = getaudiofilesinternal(shortname, "wav");
        callback.invoke(data, filelist);
    }

    @ReactMethod
    public void getdbbase64(Callback callback)
    {
        File dbfile = new File(ReactContext.getFilesDir() + File.separator + "data" + File.separator + "data.sqlite");
        String base64 = "";
        if (dbfile.exists())
        {
            try
            {
                byte[] dbdata = ReadFileToBytes(dbfile);
                base64 = Base64.encodeToString(dbdata, Base64.DEFAULT);
            }
            catch (Exception e)
            {

            }
        }

        callback.invoke(base64);
    }

    @ReactMethod
    public void getrawaudiofileslist(String shortname, Callback callback)
    {
        String filelist = getaudiofilesinternal(shortname, "raw");
        callback.invoke(filelist);
    }

    @ReactMethod
    public void keepchosenwavs(String shortname, String filenames_param, String positions_param, int visualizationbars, Callback callback)
    {
        List<String> filenames = Arrays.asList(filenames_param.split(","));
        List<String> positions = Arrays.asList(positions_param.split(","));
        StringBuilder builder = new StringBuilder();

        // Only the part before the first '-' names the audio folder, so "1615098439-raw" maps to
        // folder 1615098439.
        if (shortname.contains("-"))
            shortname = shortname.split("-")[0];

        File dir = new File(getReactApplicationContext().getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + shortname);
        if (dir.exists())
        {
            File[] files = dir.listFiles();
            for (File file : files)
            {
                String filename = file.getName();

                // Files named in filenames are kept, and each is paired with the position at the
                // same index in positions. Every other file in the folder is deleted.
                if (filenames.contains(filename))
                {
                    String position = positions.get(filenames.indexOf(filename));
                    builder.append(AdjustAudioVolumeAndRename(shortname, filename, position, visualizationbars));
                    builder.append("\n");
                }
                else
                    file.delete();
            }
        }

        callback.invoke(builder.toString());
    }

    @ReactMethod
    public void getvisualization(String shortname, int visualizationbars, Callback callback)
    {
        StringBuilder builder = new StringBuilder();

        if (shortname.contains("-"))
            shortname = shortname.split("-")[0];

        File dir = new File(getReactApplicationContext().getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + shortname);
        if (dir.exists())
        {
            File[] files = dir.listFiles();
            for (File file : files)
            {
                String filename = file.getName();
                String data = ProcessWav(shortname, filename, "",false, visualizationbars);
                builder.append(data);
                builder.append("\n");
            }
        }

        callback.invoke(builder.toString());
    }

    @ReactMethod
    public void savenotification(int id, String time_param, String selected_param, int cycles, String wakeup_param, Callback callback)
    {
        long time_long = Long.parseLong(time_param);
        long wakeup_long = Long.parseLong(wakeup_param);

        List<Integer> ids = new ArrayList<Integer>();
        // A null or empty selection yields an empty id list. Any non-numeric entry throws from
        // parseInt.
        if (selected_param != null && selected_param.length() > 0) {
            String[] idparts = selected_param.split(",");
            for (String idpart: idparts)
                ids.add(Integer.parseInt(idpart));
        }

        Notifications.Get(getReactApplicationContext()).SaveNotification(id, time_long, ids, cycles, wakeup_long);

        callback.invoke(0);
    }

    @ReactMethod
    public void deletenotification(int id, Callback callback)
    {
        Notifications.Get(getReactApplicationContext()).DeleteNotification(id);
        callback.invoke();
    }

    @ReactMethod
    public void loadnotifications(Callback callback)
    {
        Notifications notifications = Notifications.Get(getReactApplicationContext());

        StringBuilder builder = new StringBuilder();
        int i=0;
        for(Notification n: notifications.notifications)
        {
            if (i > 0)
                builder.append("\n");
            builder.append(notifications.NotificationToString(n));
            i++;
        }

        callback.invoke(builder.toString());
    }

    @ReactMethod
    public void formattimes(String miliseconds, Callback callback)
    {
        StringBuilder builder = new StringBuilder();
        DateFormat df = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        Calendar cal = Calendar.getInstance();

        String[] miliparts = miliseconds.split(",");
        boolean first = true;
        for (String millis: miliparts)
        {
            builder.append(first ? "" : ",");
            first = false;
            try
            {
                // A bad entry becomes "n/a", so the output keeps one item per input position.
                cal.setTimeInMillis(Long.parseLong(millis));
                String time = df.format(cal.getTime());
                builder.append(time);
            }
            catch (Exception e)
            {
                builder.append("n/a");
            }
        }

        callback.invoke(builder.toString());
    }

    @ReactMethod
    public void deleterawindicator(int trackid, Callback callback)
    {
        String name = String.valueOf(trackid) + "-raw";
        TrackingService.verifyFolder(TrackingService.TRACK_AUDIO, ReactContext);

        File rawfile = new File(ReactContext.getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + name);
        if (rawfile.exists())
            rawfile.delete();

        callback.invoke();
    }

    @ReactMethod
    public void processrawfile(int trackid, Callback callback)
    {
        boolean processed = TrackingFile.ProcessRawFile(ReactContext, trackid);
        callback.invoke(processed);
    }

    @ReactMethod
    public void gettrackfileslist(int days, int day_cut_hour, Callback callback)
    {
        String list = TrackingFile.GetTrackFilesList(ReactContext, days, day_cut_hour);
        callback.invoke(list);
    }
    @ReactMethod
    public void gettrackfilesfordb(Callback callback)
    {
        String list = TrackingFile.GetTrackFilesForDB(ReactContext);
        callback.invoke(list);
    }

    @ReactMethod
    public void createsampleaudio(Callback callback)
    {
        TrackingFile.CreateSampleAudio(ReactContext);
        callback.invoke();
    }

    @ReactMethod
    public void deletetrackfile(int epoch, Callback callback)
    {
        TrackingFile.DeleteSleepTrack(ReactContext, epoch, false);
        callback.invoke();
    }

    @ReactMethod
    public void getavailableringtones(Callback callback)
    {
        WritableArray list = Arguments.createArray();
        try
        {
            RingtoneManager manager = new RingtoneManager(ReactContext);
            manager.setType(RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM);

            Cursor sounds = manager.getCursor();
            while(sounds.moveToNext()) {
                WritableArray soundtuple = Arguments.createArray();
                soundtuple.pushString(sounds.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                // The playable URI is built as the base content URI plus "/" plus the row id.
                String uri = sounds.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + sounds.getString(RingtoneManager.ID_COLUMN_INDEX);
                soundtuple.pushString(uri);
                list.pushArray(soundtuple);
            }
        }
        catch(Exception e){}

        callback.invoke(list);
    }

    @ReactMethod
    public void playringtone(String uri, Callback callback)
    {
        // A clip or ringtone still playing is released before its player is replaced.
        if (player != null)
            player.release();
        player = new MediaPlayer();

        try {
            // The special value "sleepcalculator" plays the bundled alarm resource instead of a
            // system ringtone URI.
            if (uri.equals("sleepcalculator")) {
                AssetFileDescriptor afd = ReactContext.getResources().openRawResourceFd(R.raw.in_call_alarm);
                if (afd != null) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                }
            }
            else
            {
                player.setDataSource(ReactContext, Uri.parse(uri));
            }

            // Routed through the alarm stream so the volume follows the alarm setting. The loop
            // only ends when the player is stopped.
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setLooping(true);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.prepare();
            player.start();
        }
        catch (Exception e)
        {
            Log.i("sc24", "playringtone:" + e.toString());
        }

        callback.invoke();
    }

    @ReactMethod
    public void getbatterypercentage(Callback callback)
    {
        int batteryPct = 0;
        Intent batteryIntent = ReactContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Percent is level divided by scale, so 45 of 100 gives 45. The result is truncated, not
        // rounded.
        double batteryPctf = (level / (double)scale);
        Intent batteryStatus = ReactContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isCharging = TrackingService.isPlugged(plugged);

        batteryPct = (int) (batteryPctf * 100);
        callback.invoke(batteryPct, isCharging);
    }

    @ReactMethod
    public void getavailablespace(Callback callback)
    {
        File internal = new File(ReactContext.getFilesDir().getAbsoluteFile().toString());
        long space = internal.getUsableSpace();
        callback.invoke("" + space);
    }

    @ReactMethod
    public void logaction(int action, String data, boolean customAPIenabled, boolean force, Callback callback)
    {
        if (connManager == null) {
            connManager = (ConnectivityManager) ReactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean connected = (networkInfo != null) && networkInfo.isConnected();

        // The pending file is only looked for when the custom API is enabled and Wi-Fi is
        // connected or the caller forces it. Without that, the action is still appended locally.
        LogActionResult result = logactioninternal(action, data, customAPIenabled && (connected || force), force);
        callback.invoke(result.pendingFileName, result.pendingFileBody);
    }

    @ReactMethod
    public  void online(Callback callback) {
        callback.invoke(onlineinternal());
    }

    boolean onlineinternal() {
        if (connManager == null) {
            connManager = (ConnectivityManager) ReactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        boolean connected = (networkInfo != null) && networkInfo.isConnected();

        return connected;
    }

    static LogActionResult logactioninternal(int action, String data, boolean lookforfile)
    {
        return logactioninternal(action, data, lookforfile, false);
    }

    static LogActionResult logactioninternal(int action, String data, boolean lookforfile, boolean force)
    {
        TrackingService.verifyFolder(TrackingService.LOG_FOLDER, ReactContext);

        File file = new File(ReactContext.getFilesDir() + File.separator + TrackingService.LOG_FOLDER + File.separator + "current");
        boolean filefound = file.exists();

        LogActionResult result = new LogActionResult();
        result.pendingFileName = "";
        result.pendingFileBody = "";

        if (filefound && lookforfile)
        {
            long now = System.currentTimeMillis();
            File lastsentfile = new File(ReactContext.getFilesDir() + File.separator + TrackingService.LOG_FOLDER + File.separator + "lastsent");
            // With no "lastsent" marker the last send counts as two hours ago, which clears the
            // one-hour threshold below. A first run therefore always hands over the current log.
            long lastsent = now - 1000 * 2 * 3600; //two hours ago
            if (lastsentfile.exists())
            {
                lastsent = lastsentfile.lastModified();
            }
            // Logs are released at most once an hour unless force is set. The lastsent timestamp
            // is the modification time of the marker that deletelogfile recreates.
            if (now-lastsent > 1000 * 3600 || force)
            {
                String prev = "";
                File prevfile = new File(ReactContext.getFilesDir() + File.separator + TrackingService.LOG_FOLDER + File.separator + "prev");
                if (prevfile.exists())
                {
                    prev = TrackingService.loadInternalFile(prevfile);
                    // A leftover "prev" file larger than 242 KiB (247808 characters) is discarded
                    // instead of being merged, which keeps the pending body bounded.
                    if (prev.length() > 1024 * 242)
                        prev = "";

                    prevfile.delete();
                }
                // Moves "current" to "prev" so new actions start a fresh file. If an earlier prev
                // existed, it is prepended and saved back, so an unsent batch survives until
                // deletelogfile removes it.
                if (file.renameTo(prevfile) && prevfile.exists())
                {
                    result.pendingFileName = prevfile.getName();
                    if (prev.length() > 0) {
                        result.pendingFileBody = prev + "\n" + TrackingService.loadInternalFile(prevfile);
                        TrackingService.saveInternal(prevfile, result.pendingFileBody);
                    }
                    else
                        result.pendingFileBody = TrackingService.loadInternalFile(prevfile);
                }
            }
        }

        if (action >= 0) {
            try {
                long epoch = System.currentTimeMillis();
                FileOutputStream fos = new FileOutputStream(file, true);
                PrintStream ps = new PrintStream(fos);
                // Each log line is "<epoch ms>|<action>|<data>". A negative action only triggers
                // the file handover without appending anything.
                ps.print(epoch + "|" + action + "|" + data + "\n");
                fos.close();
            } catch (IOException e) {
                //ignore
            }
        }

        return result;
    }

    @ReactMethod
    public void deletelogfile(String filename, Callback callback)
    {
        TrackingService.verifyFolder(TrackingService.LOG_FOLDER, ReactContext);

        // Deleting a log also resets the "lastsent" marker to now, which starts the next one-hour
        // wait.
        File file = new File(ReactContext.getFilesDir() + File.separator + TrackingService.LOG_FOLDER + File.separator + filename);
        if (file.exists())
            file.delete();

        File lastsentfile = new File(ReactContext.getFilesDir() + File.separator + TrackingService.LOG_FOLDER + File.separator + "lastsent");
        if (lastsentfile.exists())
            lastsentfile.delete();

        try
        {
            lastsentfile.createNewFile();
        }
        catch (Exception e)
        {
        }


        callback.invoke();
    }

    private String AdjustAudioVolumeAndRename(String foldername, String filename, String position, int visualizationbars)
    {
        return ProcessWav(foldername, filename, position, true, visualizationbars);
    }

    private String ProcessWav(String foldername, String filename, String position, boolean adjustandrename, int visualizationbars)
    {
        StringBuilder builder = new StringBuilder();
        String resultname = filename;
        File file = new File(getReactApplicationContext().getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + foldername + File.separator + filename);
        if (file.exists())
        {
            try
            {
                byte[] wav = ReadFileToBytes(file);

                // skip the 44 byte wav header
                int datalength = wav.length - 44;
                byte[] data = new byte[datalength];
                for (int i = 44; i < wav.length; i++)
                    data[i - 44] = wav[i];

                byte[] output = new byte[datalength];
                int samplecount = datalength / 2;
                float[] samples = new float[samplecount];
                float max = 0.0f;
                // An odd trailing byte is no whole sample and is left out.
                for (int i = 0; i + 1 < datalength; i += 2)
                {
                    // Rebuilds one signed 16-bit little-endian sample. The low byte is masked to
                    // 0..255, and the high byte keeps its sign because a Java byte is signed
                    // before the shift. For example, bytes 0x18,0xFC give 0x18 | (0xFC << 8) =
                    // -1000.
                    float sample = data[i] & 0xff | data[i + 1] << 8;
                    samples[i / 2] = sample;
                    if (Math.abs(sample) > max)
                        max = Math.abs(sample);
                }

                // amplify so the peak reaches 6000, never attenuate and never more than 10x
                float gain = 1.0f;
                float factor;
                if (max != 0.0f)
                    factor = 6000.0f / max;
                else
                    factor = 1.0f;
                if (factor >= 1.0f)
                    gain = factor > 10.0f ? 10.0f : factor;

                // Rounds up so the bars never outnumber the requested count. With 1000 samples and
                // 300 bars this gives 4 samples per bar, which yields 250 bars.
                int samplesperbar = (int) Math.ceil(samplecount / (visualizationbars * 1.0));
                int barsamples = 0;
                int barsum = 0;
                boolean first = true;
                for (int i = 0; i < samplecount; i++)
                {
                    float sample = samples[i];
                    if (adjustandrename)
                        sample *= gain;

                    int amplitude;
                    // Clips to the 16-bit range. The bytes -1,127 are 0x7FFF in little-endian
                    // order and 0,-128 below are 0x8000. Clipped samples add full scale to the
                    // bar sum.
                    if (sample >= 32767.0f)
                    {
                        output[i * 2] = -1;
                        output[i * 2 + 1] = 127;
                        amplitude = 32767;
                    }
                    else if (sample > -32768.0f)
                    {
                        // Adds 0.5 before truncating so positive samples round to nearest.
                        // Negative values truncate toward zero after the shift.
                        int value = (int) (sample + 0.5f);
                        amplitude = Math.abs(value);
                        output[i * 2] = (byte) (value & 0xff);
                        output[i * 2 + 1] = (byte) (value >> 8 & 0xff);
                    }
                    else
                    {
                        output[i * 2] = 0;
                        output[i * 2 + 1] = -128;
                        amplitude = 32768;
                    }

                    barsum += amplitude;
                    // Also closes the bar on the last sample, so a trailing partial bar is
                    // averaged over only the samples it holds.
                    if (++barsamples == samplesperbar || i == samplecount - 1)
                    {
                        int average = barsamples != 0 ? barsum / barsamples : 0;
                        if (!first)
                            builder.append(",");
                        builder.append(average);
                        barsamples = 0;
                        barsum = 0;
                        first = false;
                    }
                }

                if (adjustandrename)
                {
                    // The output name replaces ".raw" with "_<position>.wav". The source file is
                    // deleted only after the processed data has been handed to saveAudioData.
                    resultname = file.getName().replace(".raw", "_" + position + ".wav");
                    TrackingService.saveAudioData(resultname, foldername, output, ReactContext);
                    file.delete();
                }
            }
            catch (Exception e)
            {
            }
        }
        // The result is "<name>:<comma-separated bar averages>". If the file is missing or fails
        // to process, the original name is returned with no bars.
        return resultname + ":" + builder.toString();
    }

    byte[] ReadFileToBytes(File f) throws IOException
    {
        // The file length is cast to int, so the whole file must fit in one array.
        int size = (int) f.length();
        byte[] bytes = new byte[size];
        byte[] tmpBuff = new byte[size];
        FileInputStream fis = new FileInputStream(f);
        try
        {
            int read = fis.read(bytes, 0, size);
            // A single read may return fewer bytes, so the loop keeps reading until the whole file
            // length is filled.
            if (read < size)
            {
                int remain = size - read;
                while (remain > 0)
                {
                    read = fis.read(tmpBuff, 0, remain);
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        }
        finally
        {
            fis.close();
        }
        return bytes;
    }

    String getaudiofilesinternal(String shortname, String extension)
    {
        String ext = extension.toLowerCase();

        if (shortname.contains("-"))
            shortname = shortname.split("-")[0];

        File dir = new File(getReactApplicationContext().getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + shortname);
        if (!dir.exists())
            return "";

        File[] files = dir.listFiles();
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (File file : files)
        {
            String name = file.getName().toLowerCase();
            // The extension match ignores case, and the returned names are lowercased.
            if (name.endsWith(ext))
            {
                if (count > 0)
                    builder.append(",");
                builder.append(name);
                count++;
            }
        }
        return builder.toString();
    }

    @Override
    public String getName() {
        return "NativeTasks";
    }
}
