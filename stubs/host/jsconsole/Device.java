// Stand-in for the phone's own part in the console: Robolectric's Android, set up and driven as
// a phone does it, none of it rebuilt. Screens the app opens are created on top of each other,
// running services are listed, every media source plays for 60 s (a chained player starts when
// the one before completes; a missing file is refused), the media store holds two alarm sounds,
// while the phone is locked a new notification's full-screen intent opens its screen at once,
// toasts print as `toast TEXT` and Android's log goes to standard error. Its console lines are
// the person's part: shake, noise, notifications, tap, action, screen, press, back, alarm,
// permission, unlock, screenoff and reboot.
package jsconsole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.JsonArray;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class Device {
    final Application app = RuntimeEnvironment.getApplication();
    /** The app's screens, the one on top last. */
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** The services that run. */
    final List<ServiceController<? extends Service>> services = new ArrayList<>();
    final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    Set<Integer> shown = new HashSet<>();
    int toasts;
    /** The phone starts locked; `unlock` unlocks it and the power button locks it again. */
    boolean locked = true;

    Device() {
        ShadowLog.stream = System.err;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
    }

    /** Plays a line of the person's part; false when the line is not one. */
    boolean play(JsonArray call) throws Exception {
        switch (call.get(0).getAsString()) {
            case "shake":
                shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[]{call.get(1).getAsFloat(), call.get(2).getAsFloat(), call.get(3).getAsFloat()}).build());
                return true;
            case "noise":
                JsConsole.noise = call.get(1).getAsInt();
                return true;
            case "notifications":
                StatusBarNotification[] active = notifications.getActiveNotifications();
                if (active.length == 0) JsConsole.print("no notifications");
                for (StatusBarNotification posted : active) {
                    Notification notification = posted.getNotification();
                    List<String> buttons = new ArrayList<>();
                    if (notification.actions != null) for (Notification.Action action : notification.actions) buttons.add(String.valueOf(action.title));
                    JsConsole.print("notification " + JsConsole.GSON.toJson(Arrays.asList(posted.getId(), text(notification, Notification.EXTRA_TITLE), text(notification, Notification.EXTRA_TEXT), buttons)));
                }
                return true;
            case "tap":
            case "action":
                Notification notification = shadowOf(notifications).getNotification(call.get(1).getAsInt());
                int button = call.get(0).getAsString().equals("tap") ? -1 : call.get(2).getAsInt();
                if (notification == null) JsConsole.print("error no notification " + call.get(1));
                else if (button < 0 && notification.contentIntent != null) {
                    notification.contentIntent.send();
                    if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) notifications.cancel(call.get(1).getAsInt());
                } else if (notification.actions != null && button >= 0 && button < notification.actions.length) notification.actions[button].actionIntent.send();
                else JsConsole.print("error notification " + call.get(1) + " has no " + (button < 0 ? "tap" : "button " + button));
                return true;
            case "screen":
                Activity top = top();
                if (top == null) JsConsole.print("no screen");
                else {
                    Window window = top.getWindow();
                    JsConsole.print("screen " + top.getClass().getName() + " keepscreenon=" + shadowOf(window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                            + " showwhenlocked=" + (shadowOf(top).getShowWhenLocked() || shadowOf(window).getFlag(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED))
                            + " navigationbar=" + String.format("#%08X", window.getNavigationBarColor()));
                    for (View view : views(top.findViewById(android.R.id.content), new ArrayList<>()))
                        if (view instanceof TextView) JsConsole.print((view instanceof Button ? "button " : "text ") + name(view) + " " + JsConsole.GSON.toJson(((TextView) view).getText().toString()));
                }
                return true;
            case "press":
                View pressed = null;
                if (top() != null)
                    for (View view : views(top().findViewById(android.R.id.content), new ArrayList<>()))
                        if (name(view).equals(call.get(1).getAsString())) pressed = view;
                if (pressed == null) JsConsole.print("error no view " + call.get(1) + " on the screen");
                else pressed.performClick();
                return true;
            case "back":
                if (top() == null) JsConsole.print("no screen");
                else top().onBackPressed();
                return true;
            case "alarm":
                ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
                if (next == null) JsConsole.print("no alarm set");
                else {
                    long wait = next.triggerAtTime - System.currentTimeMillis();
                    if (wait > 0) ShadowLooper.idleMainLooper(wait, TimeUnit.MILLISECONDS);
                    JsConsole.print("alarm " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(next.triggerAtTime)));
                    shadowOf(alarms).fireAlarm(next);
                }
                return true;
            case "permission":
                for (ActivityController<? extends Activity> screen : screens) {
                    ShadowActivity activity = shadowOf(screen.get());
                    ShadowActivity.IntentForResult dialog = activity.peekNextStartedActivityForResult();
                    if (dialog == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent.getAction())) continue;
                    activity.getNextStartedActivityForResult();
                    boolean allowed = call.get(1).getAsBoolean();
                    String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    int[] results = new int[names.length];
                    Arrays.fill(results, allowed ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    if (allowed) shadowOf(app).grantPermissions(names);
                    activity.receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                    return true;
                }
                JsConsole.print("no permission dialog is open");
                return true;
            case "unlock":
                locked = false;
                return true;
            case "screenoff":
                locked = true;
                // Only locks and broadcasts: every screen keeps its lifecycle state, whereas on
                // Android turning the screen off pauses and stops the activity on top.
                app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
                return true;
            case "reboot":
                // A restart drops every alarm.
                for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);
                // Only alarms are dropped before the boot broadcast; screens, running services and
                // posted notifications stay, whereas a real restart ends the app's process and
                // clears them all.
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                return true;
            default:
                return false;
        }
    }

    /** The screen on top, or null. */
    Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    static String text(Notification notification, String key) {
        CharSequence text = notification.extras.getCharSequence(key);
        return text == null ? null : text.toString();
    }

    /** The shown views under root, root first. */
    static List<View> views(View root, List<View> found) {
        if (root == null || !root.isShown()) return found;
        found.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), found);
        return found;
    }

    static String name(View view) {
        return view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
    }

    /** A service stopped by the app or by itself is destroyed, as Android does. */
    void stopServices() {
        Set<String> stopped = new HashSet<>();
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; )
            if (intent.getComponent() != null) stopped.add(intent.getComponent().getClassName());
        for (int i = services.size() - 1; i >= 0; i--) {
            Service service = services.get(i).get();
            if (stopped.contains(service.getClass().getName()) || shadowOf(service).isStoppedBySelf()) services.remove(i).destroy();
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ServiceController<? extends Service> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service.get().getClass());
            info.started = true;
            running.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
    }

    /** Does the device's part of what the app did, until nothing more is left to do. */
    void settle() throws Exception {
        for (boolean changed = true; changed; ShadowLooper.shadowMainLooper().idle()) {
            changed = false;
            stopServices();
            // On a locked phone a new notification with a full-screen intent opens its screen;
            // on an unlocked one it stays, shown as a heads-up.
            Set<Integer> active = new HashSet<>();
            for (StatusBarNotification notification : notifications.getActiveNotifications()) {
                active.add(notification.getId());
                if (locked && !shown.contains(notification.getId()) && notification.getNotification().fullScreenIntent != null)
                    notification.getNotification().fullScreenIntent.send();
            }
            shown = active;
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; changed = true) open(started);
            for (int i = screens.size() - 1; i >= 0; i--) {
                if (!screens.get(i).get().isFinishing()) continue;
                close(screens.remove(i));
                if (i == screens.size() && i > 0) screens.get(i - 1).restart().resume();
                changed = true;
            }
            List<Toast> toasted = shadowOf(app).getShownToasts();
            for (; toasts < toasted.size(); toasts++) JsConsole.print("toast " + ReflectionHelpers.getField(shadowOf(toasted.get(toasts)), "text"));
        }
    }

    /** Shows the app's screen that the intent names, as Android starts it; other screens are not on this device. */
    void open(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) return;
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        boolean singleTop = app.getPackageManager().getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (top != null && singleTop && top.get().getClass() == type) {
            top.newIntent(intent);
            return;
        }
        if (top != null) top.pause();
        // Only single-top reuse is modelled: other launch modes and flags such as
        // FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK still push a new instance, where
        // Android may reuse or clear existing screens.
        screens.add(Robolectric.buildActivity(type, intent).setup());
        if (top != null) top.stop();
    }

    static void close(ActivityController<? extends Activity> screen) {
        Lifecycle.State state = ((LifecycleOwner) screen.get()).getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) screen.pause();
        if (state.isAtLeast(Lifecycle.State.STARTED)) screen.stop();
        screen.destroy();
    }

    /**
     * The device's media player: Robolectric's, which also starts the player chained with
     * setNextMediaPlayer when this one completes (before its completion listener runs), refuses
     * a file path that does not exist and does not start without a source, as Android does.
     */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        MediaPlayer next;

        @Implementation
        protected void setNextMediaPlayer(MediaPlayer next) {
            this.next = next;
        }

        @Override
        public void invokeCompletionListener() {
            if (next != null) next.start();
            super.invokeCompletionListener();
        }

        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            Uri uri = Uri.parse(path);
            if (uri.getScheme() == null || uri.getScheme().equals("file")) new FileInputStream(uri.getScheme() == null ? path : uri.getPath()).close();
            super.setDataSource(path);
        }

        @Implementation
        @Override
        protected void start() {
            if (getState() == State.IDLE) setState(State.ERROR);
            else super.start();
        }
    }

    /**
     * The device's media store: audio files of the internal and external volumes, in a table
     * that queries run on. The internal volume holds two alarm sounds.
     */
    public static class Media extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table audio (_id integer primary key, volume text, title text, title_key text, is_ringtone integer, is_notification integer, is_alarm integer)");
            // The store is fixed at these two internal alarm sounds and an empty external volume,
            // unlike a real MediaStore, which lists the audio present on the device.
            for (String title : new String[]{"Morning Bells", "Sunrise"}) {
                ContentValues sound = new ContentValues();
                sound.put("volume", "internal");
                sound.put("title", title);
                sound.put("title_key", title.toLowerCase());
                sound.put("is_ringtone", 0);
                sound.put("is_notification", 0);
                sound.put("is_alarm", 1);
                db.insert("audio", null, sound);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> args = new ArrayList<>(List.of(uri.getPathSegments().get(0)));
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
            if (uri.getPathSegments().size() > 3) args.add(uri.getLastPathSegment());
            return db.query("audio", projection, "volume = ?" + (selection == null ? "" : " and (" + selection + ")") + (uri.getPathSegments().size() > 3 ? " and _id = ?" : ""),
                    args.toArray(new String[0]), null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            // Fixed for every URI, item or collection, whereas MediaStore gives an audio
            // collection the type vnd.android.cursor.dir/audio and an item its own MIME type.
            return "audio/ogg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores nothing and returns null, where MediaStore adds the row and returns its URI.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deletes nothing and reports no rows, where MediaStore removes the matching rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Changes nothing and reports no rows, where MediaStore updates the matching rows.
            return 0;
        }
    }
}
