/*
 * Robolectric tests of the alarm path. Tracking is started through the JS command channel, and the
 * service rings on an accelerometer reading after the alarm time. The tests also cover the backup
 * alarm, the wake-up screen's snooze and dismiss, the timeouts of an unanswered alarm, restoring
 * the volume and the fallback sound. Within a test the helpers share state: track sets a shifted
 * default time zone and keeps the service, shake advances a sensor timestamp, and heard collects
 * the ALARM_SNOOZE and ALARM_STOP broadcasts in order. device and restore reset the static state
 * that would otherwise carry from one test into the next.
 */
package com.belrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import jsconsole.JsConsole;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AlarmTest extends JsSide {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notes = app.getSystemService(NotificationManager.class);
    final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    final TimeZone zone = TimeZone.getDefault();
    final List<String> heard = new ArrayList<>();
    final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    TrackingService service;
    long shakeNs;

    @Before
    public void device() {
        // Every media source reports a one-hour length and no preparation delay, so the alarm
        // sound keeps playing through a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // These fields are static and outlive a test; clearing them keeps isPlaying and assertNull
        // about the current test only.
        WakeUp.mediaPlayer = null;
        WakeUpActivity.wakeup = null;
        IntentFilter filter = new IntentFilter("ALARM_STOP");
        filter.addAction("ALARM_SNOOZE");
        // heard records the ALARM_STOP and ALARM_SNOOZE broadcasts in arrival order, which the
        // tests compare as whole lists.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void restore() {
        // track changes the default time zone and TrackingService.is_flat is static, so both are
        // put back.
        TimeZone.setDefault(zone);
        TrackingService.is_flat = false;
    }

    /**
     * Starts tracking as the JS side does, the alarm at the next whole minute of a time zone in
     * which that is 8 s away (the service reads the real clock); returns the alarm's time.
     */
    long track(int snoozeMinutes) throws Exception {
        // offset puts local time at second 52 of a minute. With now % 60000 = 10000, offset is
        // 42000 and local time is 52 s into its minute, so alarm, the local clock 8 s later, is a
        // whole minute whose hour and minute go to starttracking, with snoozeMinutes as the last
        // argument.
        long now = System.currentTimeMillis(), offset = 52000 - now % 60000, alarm = now + offset + 8000;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "alarm in 8 s"));
        js("[\"starttracking\", false, " + alarm / 3600000 % 24 + ", " + alarm / 60000 % 60 + ", false, 10, 0, 0, \"\", \"\", 0, " + snoozeMinutes + "]");
        service = (TrackingService) JsConsole.service;
        // peek leaves the backup alarm in the schedule for the assertions that look at it again.
        ScheduledAlarm backup = shadowOf(alarms).peekNextScheduledAlarm();
        assertTrue(new File(app.getFilesDir(), "alarms/" + shadowOf(backup.operation).getSavedIntent().getLongExtra("alarmid", 0)).exists());
        assertTrue("started too slowly: alarm moved to tomorrow", backup.triggerAtTime < now + 70000);
        // The returned time is the backup's trigger less one minute; tests wait past it before a
        // reading can ring.
        return backup.triggerAtTime - 60000;
    }

    /** One accelerometer reading, then the looper runs 2 s; returns the alarm notification. */
    Notification shake() throws Exception {
        // Each call moves the event timestamp one second past the last one, starting at 1 s, and
        // reports only gravity on z.
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setTimestamp(shakeNs += 1000000000).setValues(new float[]{0, 0, 9.8f}).build());
        js("[\"wait\", 2]");
        return shadowOf(notes).getNotification(NotificationReceiver.NOTIFICATION_ALARM_ID);
    }

    /** Opens the screen as the alarm notification's full-screen intent does. */
    static WakeUpActivity open(Notification alarm) {
        assertEquals(TrackingService.NOTIFICATION_CHANNEL_ALARMS, alarm.getChannelId());
        return Robolectric.buildActivity(WakeUpActivity.class, shadowOf(alarm.fullScreenIntent).getSavedIntent()).setup().get();
    }

    /** Waits until the tracking thread has ended the service (AfterStop). */
    void assertStopped() throws Exception {
        // Polls at most 100 times 50 ms, 5 s in all, before the final assertion.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(50);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void alarmRingsScreenSnoozeRearmsAndDismissStopsTracking() throws Exception {
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        long alarmAt = track(0);
        // Before the alarm time, a reading must not ring.
        assertNull(shake());
        while (System.currentTimeMillis() <= alarmAt) Thread.sleep(20);
        WakeUpActivity screen = open(shake());
        assertTrue(WakeUp.mediaPlayer.isPlaying());
        // Once the service rings, no system alarm is left scheduled, the backup included.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        screen.snooze.performClick();
        js("[\"wait\", 1]");
        assertTrue(screen.isFinishing());
        assertNull(WakeUp.mediaPlayer);
        assertEquals("Snoozed for 0 minutes", ShadowToast.getTextOfLatestToast());
        // With zero snooze minutes, the next reading rings again at once.
        screen = open(shake());
        screen.dismiss.performClick();
        assertTrue(js("[\"wait\", 1]").contains("event onStop {}"));
        assertEquals(List.of("ALARM_SNOOZE", "ALARM_STOP"), heard);
        assertTrue(screen.isFinishing());
        assertStopped();
    }

    @Test
    public void unansweredAlarmSnoozesForTheSnoozeMinutesAndItsStopEndsTracking() throws Exception {
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        long alarmAt = track(9);
        while (System.currentTimeMillis() <= alarmAt) Thread.sleep(20);
        Notification alarm = shake();
        assertEquals("Snooze", alarm.actions[0].title);
        // 12 posts of the heads-up, 26.3 s apart, go unanswered; the 13th turn snoozes
        ShadowLooper.idleMainLooper(12 * 26309 - 2500, TimeUnit.MILLISECONDS);
        // Twelve periods are 315708 ms; stopping 2.5 s short leaves the heads-up posted, and the
        // next 2 s reach the turn that snoozes.
        assertNotNull(shadowOf(notes).getNotification(NotificationReceiver.NOTIFICATION_ALARM_ID));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Snoozed for 9 minutes", ShadowToast.getTextOfLatestToast());
        assertNull(shake());
        // The second action's intent is the alarm's stop, which ends tracking as dismiss does.
        alarm.actions[1].actionIntent.send();
        assertTrue(js("[\"wait\", 1]").contains("event onStop {}"));
        assertStopped();
    }

    @Test
    public void backupAlarmRingsOnceWithoutSnoozeWhenTheServiceDidNot() throws Exception {
        track(9); // no accelerometer: the service itself never rings
        // getNextScheduledAlarm takes the backup out of the shadow's schedule, so it fires only
        // when the test sends its operation.
        ScheduledAlarm backup = shadowOf(alarms).getNextScheduledAlarm();
        backup.operation.send();
        js("[\"wait\", 1]");
        Notification alarm = shadowOf(notes).getNotification(NotificationReceiver.NOTIFICATION_ALARM_ID);
        // A backup ring has only one action: no snooze, matching the hidden snooze button.
        assertEquals(1, alarm.actions.length);
        WakeUpActivity screen = open(alarm);
        assertEquals(View.INVISIBLE, screen.snooze.getVisibility());
        assertTrue(WakeUp.mediaPlayer.isPlaying());
        // A second delivery of the same backup must not leave an alarm notification posted 30 s
        // later.
        backup.operation.send();
        js("[\"wait\", 30]");
        assertNull(shadowOf(notes).getNotification(NotificationReceiver.NOTIFICATION_ALARM_ID));
        screen.dismiss.performClick();
        assertTrue(js("[\"wait\", 1]").contains("event onStop {}"));
        assertStopped();
    }

    @Test
    public void showalarmRingsWithSnoozeAndDismissRestoresTheAlarmVolume() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // showalarm answers with an empty JSON array and starts the wake-up screen with no
        // tracking behind it.
        assertEquals("[]", js("[\"showalarm\"]"));
        WakeUpActivity screen = Robolectric.buildActivity(WakeUpActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, screen.snooze.getVisibility());
        assertTrue(WakeUp.mediaPlayer.isPlaying());
        // While it rings, the alarm stream is at 2 instead of the 5 set above; dismissing must put
        // 5 back.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        screen.dismiss.performClick();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(List.of("ALARM_STOP"), heard);
        assertTrue(screen.isFinishing());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    /** Android's player on a phone that cannot decode the app's own alarm sound: prepare fails after the source is set. */
    @Implements(MediaPlayer.class)
    public static class Undecodable extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void prepare() {
            // Only a source set without a Uri fails, so a Uri such as the default alarm prepares
            // normally.
            if (getSourceUri() == null) throw new RuntimeException("Prepare failed.: status=0x1");
            super.prepare();
        }
    }

    @Test
    @Config(shadows = Undecodable.class)
    public void anAlarmSoundThatFailsToPrepareFallsBackToTheDefaultAlarm() throws Exception {
        // Players then react to calls made in a wrong state as Android's player does, rather than
        // ignoring them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        Robolectric.buildActivity(WakeUpActivity.class, new Intent(app, WakeUpActivity.class)).setup();
        // After its own sound fails, the screen must end up playing the system default alarm Uri.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), shadowOf(WakeUp.mediaPlayer).getSourceUri());
        assertTrue(WakeUp.mediaPlayer.isPlaying());
    }

    @Test
    public void unansweredScreenSnoozesAfterTenTicksOrWithoutSnoozeStopsAfterTwenty() throws Exception {
        WakeUpActivity screen = Robolectric.buildActivity(WakeUpActivity.class, new Intent(app, WakeUpActivity.class)).setup().get();
        // The first tick comes at 26509 ms and later ones every 26309 ms. The tenth falls at 26509
        // + 9 × 26309 = 263290 ms, so 100 ms earlier nothing has been heard.
        ShadowLooper.idleMainLooper(26509 + 9 * 26309 - 100, TimeUnit.MILLISECONDS);
        assertTrue(heard.isEmpty());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(List.of("ALARM_SNOOZE"), heard);
        assertTrue(screen.isFinishing());
        screen = Robolectric.buildActivity(WakeUpActivity.class, new Intent(app, WakeUpActivity.class).putExtra("nosnooze", true)).setup().get();
        assertEquals(View.INVISIBLE, screen.snooze.getVisibility());
        // Without snooze, nineteen ticks (26509 + 18 × 26309 = 500071 ms) pass with the sound
        // still on; the twentieth, one period later, broadcasts ALARM_STOP.
        ShadowLooper.idleMainLooper(26509 + 18 * 26309 + 100, TimeUnit.MILLISECONDS);
        assertEquals(List.of("ALARM_SNOOZE"), heard);
        assertTrue(WakeUp.mediaPlayer.isPlaying());
        ShadowLooper.idleMainLooper(26309, TimeUnit.MILLISECONDS);
        assertEquals(List.of("ALARM_SNOOZE", "ALARM_STOP"), heard);
        assertTrue(screen.isFinishing());
    }
}
