/*
 * Plays an alarm sound on the alarm stream and raises its volume step by step until it is stopped,
 * snoozed or ends by itself. The constructor registers a local receiver for WAKEUP_FINISH and
 * starts playback. startPlayingRing picks the sound, falling back to system defaults, and
 * schedules a ticker on a Handler that raises the volume and finally calls onStop or onSnooze.
 * Those paths and the receiver all run done, which unregisters the receiver, releases the player
 * and tells wakeUpActivity. The player and the tickets list are static, so they are shared by all
 * instances.
 */
package com.belrevo;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

class WakeUp {

    public static MediaPlayer mediaPlayer;
    private static SoundPool soundPool;

    private Handler mHandler;
    private Runnable mTicker, mTickerNoHeadsUp;
    public boolean mTickerStopped = false;
    private int elapsedMillis = 0;
    private int currentVolume = 0;

    /**
     * An empty ringtoneurl keeps this default, which selects the bundled raw sound instead of a
     * URI.
     */
    String defaultringtoneurl = "sleepcalculator";
    String ringtoneurl = defaultringtoneurl;
    boolean nosnooze = false;

    int rememberedVolumeIndex = -1;
    AudioManager audioManager;

    Context context;
    long ticket;

    public WakeUpActivity wakeUpActivity = null;

    BroadcastReceiver receiverFinish;

    WakeUp(Context context, String ringtoneurl, boolean nosnooze, long ticket) {
        this.context = context;
        mHandler = new Handler();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        if (ringtoneurl.length() > 0)
            this.ringtoneurl = ringtoneurl;
        this.nosnooze = nosnooze;
        this.ticket = ticket;
        LocalBroadcastManager.getInstance(this.context).registerReceiver(
                receiverFinish = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        done();
                    }
                }, new IntentFilter("WAKEUP_FINISH"));
        startPlayingRing();
    }

    public static List<Long> tickets = new ArrayList<Long>();

    public void startPlayingRing() {

        // The player is static, so while any instance's sound is playing, a new call starts
        // nothing.
        if ((mediaPlayer != null) && (mediaPlayer.isPlaying()))
            return;

        TrackingService.mHeadsUpAlarmContinue = false;
        NotificationReceiver.mHeadsUpAlarmContinue = false;

        //headsup
        mTickerNoHeadsUp = new Runnable() {
            public void run() {
                NotificationManager mNotifyMgr = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                try {
                    mNotifyMgr.cancel(NotificationReceiver.NOTIFICATION_ALARM_ID);
                } catch (Exception e) {}
            }
        };
        // Cancels the alarm notification now and once more a second later, so one posted in the
        // meantime is removed too.
        mHandler.post(mTickerNoHeadsUp);
        mHandler.postDelayed(mTickerNoHeadsUp, 1000);

        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
        try {
            // Remembered so stopPlayRing can restore the alarm volume; a failed read keeps the
            // previous value, which is -1 at first.
            rememberedVolumeIndex = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        } catch (Exception e) {Log.i("sc24", e.toString());}
        mTickerStopped = false;
        elapsedMillis = 0;

        // raises the alarm volume step by step, then stops or snoozes after a fixed time
        mTicker = new Runnable() {
            public void run() {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                if (currentVolume < maxVolume) {
                    currentVolume++;
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);

                    float volume = 1.0f;
                    if (maxVolume != 0) {
                        volume = (float) currentVolume / maxVolume;
                    }

                    // The player gain follows the same fraction as the stream step, e.g. step 3 of
                    // 7 gives about 0.43 on both channels.
                    mediaPlayer.setVolume(volume, volume);
                }

                // Each tick adds its delay to elapsedMillis, so the limits mean 10 ticks with
                // snooze and 20 ticks without.
                elapsedMillis += 26309;
                if (elapsedMillis >= (nosnooze ? 526180 : 263090)) {
                    mTickerStopped = true;
                    if (nosnooze) {
                        onStop();
                    } else {
                        onSnooze();
                    }
                } else {
                    if (!mTickerStopped) {
                        mHandler.postDelayed(mTicker, 26309);
                    }
                }
            }
        };

        // The first tick comes after 26509 ms and later ones every 26309 ms, so the ring snoozes
        // at 26509 + 9 * 26309 = 263290 ms, or with nosnooze stops at 526380 ms.
        mHandler.postDelayed(mTicker, 26509);

        boolean mediaFailed = false;
        mediaPlayer = new MediaPlayer();
        try
        {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // Starts quietly at step 1, or 2 when the stream has more than 5 steps, never above
            // the maximum; with a maximum of 0 the player volume stays 1.0.
            currentVolume = 1;
            if (maxVolume > 5) {
                currentVolume = 2;
            }
            if (currentVolume > maxVolume) {
                currentVolume = maxVolume;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);

            float volume = 1.0f;
            if (maxVolume != 0) {
                volume = (float) currentVolume / maxVolume;
            }

            mediaPlayer.setVolume(volume, volume);
        } catch (Exception e) {}

        try {
            // Only the default name uses the bundled resource; any other value is parsed as a URI
            // and played only if RingtoneManager resolves it, otherwise the fallback below runs.
            if (ringtoneurl.equals(defaultringtoneurl)) {
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.in_call_alarm);
                if (afd!=null) {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    mediaPlayer.setLooping(true);
                } else {
                    mediaFailed = true;
                }
            } else {
                Ringtone sound = RingtoneManager.getRingtone(context, Uri.parse(ringtoneurl));
                if (sound != null) {
                    mediaPlayer.setDataSource(context, Uri.parse(ringtoneurl));
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    mediaPlayer.setLooping(true);
                } else {
                    mediaFailed = true;
                }
            }
        } catch (Exception e)
        {
            mediaFailed = true;
            Log.i("sc24", "#1 " + e.toString());
        }

        if (mediaFailed)
        {
            try {
                // A source that failed may still be set; setDataSource needs an idle player.
                mediaPlayer.reset();
                // Tries the default alarm URI, then the notification URI, then the ringtone URI,
                // taking the first that resolves to a Ringtone; the ringtone URI is used without
                // that check.
                Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (ringtone == null || RingtoneManager.getRingtone(context, ringtone)==null) {
                    ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    if (ringtone == null || RingtoneManager.getRingtone(context, ringtone)==null) {
                        ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    }
                }
                mediaPlayer.setDataSource(context, ringtone);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaPlayer.setLooping(true);
            }
            catch (Exception e2) {
                Log.i("sc24", "#2 " + e2.toString());
            }
        }

    }

    public void unregisterReceiver() {
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
        try {
            mgr.unregisterReceiver(receiverFinish);
        } catch (Exception e) {}
    }

    public void stopPlayRing() {
        if (mediaPlayer != null)
        {
            // Releasing and nulling the shared player lets a later startPlayingRing create a new
            // one; the ticker is both flagged and removed from the Handler, since it may already
            // be posted.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Only a positive remembered volume is restored, so a stream found at zero, or never read,
        // stays where the ticker left it.
        if (rememberedVolumeIndex > 0 && audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, rememberedVolumeIndex, 0);
        }

        mTickerStopped = true;
        mHandler.removeCallbacks(mTicker);

        // Each stop records this alarm's ticket in the static list shared across instances.
        tickets.add(ticket);
    }

    public void done() {
        // Unregistering first means a later WAKEUP_FINISH no longer reaches this instance.
        unregisterReceiver();
        stopPlayRing();
        if (wakeUpActivity != null)
            wakeUpActivity.activitydone();
    }

    public void onStop() {
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
        // ALARM_STOP is broadcast before cleanup; onSnooze does the same with ALARM_SNOOZE through
        // Snooze.
        mgr.sendBroadcast(new Intent("ALARM_STOP"));
        done();
    }

    public void onSnooze() {
        Snooze();
        done();
    }

    public void Snooze() {
        // Only broadcasts ALARM_SNOOZE; unlike onSnooze it leaves the sound playing.
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
        mgr.sendBroadcast(new Intent("ALARM_SNOOZE"));
    }
}
