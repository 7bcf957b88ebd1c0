/*
 * Tests check permission queries, device state, settings-screen requests, permission results,
 * window flags, screen-off events, toasts and time formatting, all as answers to JS command lines.
 * Device state is set through Robolectric shadows of the application's system services before the
 * same command lines are played again. Permission requests go through the current MainActivity:
 * answer replies to the pending request, and the result reaches out as an "event name json" line.
 */
package com.belrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

/** Jobs 4 and 5: permissions, device state and the window. */
public class DeviceWindowTest extends JsSide {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The current activity as NativeTasks holds it. The cast assumes it is a MainActivity.
     */
    MainActivity activity() {
        return (MainActivity) NativeTasks.ReactContext.getCurrentActivity();
    }

    @Test
    public void permissionsAndDeviceStateFollowTheDevice() throws Exception {
        NativeTasks.connManager = null;
        String[] asks = {"[\"hasrecordpermission\"]", "[\"haswakeupnotificationpermission\"]", "[\"hasexactalarmpermission\"]", "[\"hasfullscreenintentnpermission\"]",
                "[\"batteryoptimized\"]", "[\"batteryrestricted\"]", "[\"getbatterypercentage\"]", "[\"online\"]"};
        // The defaults are: no record permission, notifications on, no exact alarms, no
        // full-screen intent, battery optimized and unrestricted, 80 percent and not charging,
        // online.
        assertEquals("[false]\n[true]\n[false]\n[false]\n[true]\n[false]\n[80,false]\n[true]", js(asks));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        // Level 50 on a scale of 200 gives 25 percent, and a USB plug gives charging true.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // With no active network, online answers false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Each answer flips; the wakeup notification answer turns false because notifications are
        // off.
        assertEquals("[true]\n[false]\n[true]\n[false]\n[false]\n[true]\n[25,true]\n[false]", js(asks));
    }

    @Test
    public void wakeupNotificationPermissionNeedsTheAlarmChannelOn() throws Exception {
        // An alarm channel with importance NONE makes the wakeup answer false even though
        // notifications are on.
        app.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(TrackingService.NOTIFICATION_CHANNEL_ALARMS, "Alarms", NotificationManager.IMPORTANCE_NONE));
        assertEquals("[false]", js("[\"haswakeupnotificationpermission\"]"));
    }

    @Test
    public void requestsOpenTheSettingsScreens() throws Exception {
        // The full-screen request answers false and still opens its settings screen; the other two
        // answer nothing.
        assertEquals("[false]\n[]\n[]", js("[\"requestfullscreenintentnpermission\"]", "[\"requestexactalarmpermission\"]",
                "[\"requestignorebatteryoptimization\"]"));
        // The shadow hands back started activities last one first, so the battery screen comes out
        // before the exact-alarm and full-screen screens.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        Intent exact = shadowOf(app).getNextStartedActivity(), fullScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, fullScreen.getAction());
        // The data is a package URI for the app's id, which points the screen at this app.
        assertEquals("package:com.belrevo.sleepcalculator", fullScreen.getDataString());
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        assertEquals("package:com.belrevo.sleepcalculator", exact.getDataString());
    }

    /** Answers the activity's pending permission request as the system's permission screen does. */
    String answer(String permission, int result) throws Exception {
        ShadowActivity shadow = shadowOf(activity());
        // Permission requests use request code 200.
        assertEquals(200, shadow.getLastRequestedPermission().requestCode);
        assertEquals(permission, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // Clears earlier output so that the return holds only the event this answer causes.
        out.clear();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        return String.join("\n", out);
    }

    @Test
    public void permissionRequestsAnswerThroughMainActivity() throws Exception {
        js("[\"requestrecordpermission\"]");
        // A granted result (0) is forwarded unchanged as the result field of
        // onPermissionGrantResult.
        assertEquals("event onPermissionGrantResult {\"result\":0}", answer(Manifest.permission.RECORD_AUDIO, 0));
        js("[\"requestnotificationpermission\"]");
        assertEquals("event onPermissionGrantResult {\"result\":-1}", answer(Manifest.permission.POST_NOTIFICATIONS, -1));
        // Builds and destroys a new MainActivity. With it gone, the next request answers -1 at
        // once, without a screen.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertEquals("event onPermissionGrantResult {\"result\":-1}", js("[\"requestrecordpermission\"]"));
    }

    @Test
    public void windowFlagsFollowTheJsSide() throws Exception {
        MainActivity activity = activity();
        // The asserts below check these commands by their effect on the activity and its window.
        assertEquals("[]", js("[\"setkeepscreenon\", true]", "[\"setdrawoverlockscreen\", true]",
                "[\"changenavigationbarcolor\", \"#123456\"]", "[\"addListener\", \"onScreenOff\"]", "[\"removeListeners\", 1]"));
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertTrue(shadowOf(activity).getShowWhenLocked() && shadowOf(activity).getTurnScreenOn());
        // #123456 becomes the opaque colour 0xff123456.
        assertEquals(0xff123456, activity.getWindow().getNavigationBarColor());
        js("[\"setkeepscreenon\", false]", "[\"setdrawoverlockscreen\", false]");
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        // Turning lock-screen drawing off clears both show-when-locked and turn-screen-on.
        assertFalse(shadowOf(activity).getShowWhenLocked() || shadowOf(activity).getTurnScreenOn());
    }

    @Test
    public void screenOffReachesJsOncePerRegistration() throws Exception {
        // Two registrations and two broadcasts produce only the single event line asserted below.
        js("[\"registerScreenOffReceiver\"]", "[\"registerScreenOffReceiver\"]");
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            // The broadcast is delivered on the main looper; idling runs the receiver before the
            // next one is sent.
            shadowMainLooper().idle();
        }
        assertEquals("event onScreenOff {\"test\":true}", String.join("\n", out));
    }

    @Test
    public void showtoastAndFormattimes() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // showtoast adds no answer line. formattimes maps milliseconds in the default zone: 0
        // gives 12:00 AM, 48600000 (13.5 h) gives 1:30 PM, and a non-number gives n/a.
        assertEquals("[\"12:00 AM,1:30 PM,n/a\"]", js("[\"showtoast\", \"Saved\"]", "[\"formattimes\", \"0,48600000,soon\"]"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
