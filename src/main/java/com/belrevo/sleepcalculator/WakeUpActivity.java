package com.belrevo.sleepcalculator;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WakeUpActivity extends AppCompatActivity {
    private static MediaPlayer mediaPlayer = null;
    private static SoundPool soundPool = null;
    private Runnable mTicker, mTickerNoHeadsUp;
    private Handler mHandler;
    private boolean mTickerStopped = false;
    AudioManager audioManager;
    private int currentSeconds = 0;
    private int currentVolume = 0;
    int rememberedVolumeIndex = -1;
    Button dismiss, snooze;
    BroadcastReceiver receiverFinish;
    TextView waketext;
    boolean nosnooze = false;
    String defaultringtoneurl = "sleepcalculator";
    String ringtoneurl = "sleepcalculator";
    boolean actionPerformed = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wakeup);
        dismiss = (Button)findViewById(R.id.button);
        snooze = (Button)findViewById(R.id.buttonsnooze);
        actionPerformed = false;
        NativeTasks.setdrawoverlockscreeninternal(true);
        try {
            if (NativeTasks.languageFromSettings() == 1){
                ((TextView)findViewById(R.id.alarmtext)).setText("Будильник");
                snooze.setText("Подремать");
            }
        } catch (Exception e){
        }

        //Looking for parameters
        Intent intent = getIntent();
        if (intent.hasExtra("nosnooze")){
            nosnooze = true;
            snooze.setVisibility(View.INVISIBLE);
        }
        if (intent.hasExtra("ringtoneurl")){
            ringtoneurl = intent.getStringExtra("ringtoneurl");
        }

        //Chaging text
        waketext = (TextView)findViewById(R.id.waketext);
        Date mSecCal = Calendar.getInstance().getTime();
        DateFormat mformatter = SimpleDateFormat.getDateInstance(DateFormat.FULL);
        waketext.setText(mformatter.format(mSecCal));

        //Waking device up
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        //Setting up timers
        mHandler = new Handler();
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        startPlayingRing();

        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(new Intent("ALARM_STOP"));
                done();
            }
        });

        snooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Snooze(v.getContext());
                done();
            }
        });

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        receiverFinish = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                done();
            }
        };
        manager.registerReceiver(receiverFinish, new IntentFilter("WAKEUP_FINISH"));

    }

    private void Snooze(Context context){
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ALARM_SNOOZE"));
    }

    /**
     * Back is ignored, so the alarm can only end through dismiss, snooze, the timeout or
     * WAKEUP_FINISH.
     */
    @Override
    public void onBackPressed() {
        //Disabled
    }

    /**
     * The receiver is unregistered first so a later WAKEUP_FINISH cannot run this again. The flag
     * is set before finish() so onDestroy does not also send a snooze.
     */
    private void done(){
        unregisterReceiver();
        stopPlayRing();
        actionPerformed = true;
        finish();
    }

    private void unregisterReceiver(){
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Exceptions are swallowed because this can run twice, from done() and from onDestroy.
        try {
            manager.unregisterReceiver(receiverFinish);
        } catch (Exception e){ }
    }

    private void startPlayingRing(){
        // The player is static and shared across instances. While one is still playing, a new
        // start returns here without touching volume or timers.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) return;

        TrackingService.mHeadsUpAlarmContinue = false;
        NotificationReceiver.mHeadsUpAlarmContinue = false;

        //Below is a timer, that removes initial alarm notification
        mTickerNoHeadsUp = new Runnable() {
            @Override
            public void run() {
                NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                try {
                    notificationManager.cancel(125);
                } catch (Exception e){ }
            }
        };
        // Notification 125 is cancelled now and again one second later.
        mHandler.post(mTickerNoHeadsUp);
        mHandler.postDelayed(mTickerNoHeadsUp, 1000);

        RingtoneManager ringtoneManager = new RingtoneManager(this);
        ringtoneManager.setType(RingtoneManager.TYPE_ALARM); //This is alarm clock, so we need ringtoneManager set up correctly

        //Remember volume, so we may set it back when the alarm stops
        try {
            // This is restored in stopPlayRing. It stays -1 if reading fails, and only values
            // above 0 are restored.
            rememberedVolumeIndex = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        } catch (Exception e){
            Log.i("sc24", e.toString());
        }

        //Below is another timer function

        //Every time increasing volume by one step

        //Updating the timer function
        mTickerStopped = false;
        currentSeconds = 0;
        mTicker = new Runnable() {
            @Override
            public void run() {
                int maxvol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                if (currentVolume < maxvol){
                    currentVolume++;
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);
                    float vol = 1;
                    // The player volume is the same fraction as the stream step. For example, step
                    // 2 of max 7 gives about 0.29. The zero check keeps the division safe.
                    if (maxvol != 0) vol = (float)currentVolume * 1.0f / (float)(maxvol * 1.0);
                    mediaPlayer.setVolume(vol, vol);

                }
                currentSeconds += 26309;
                // The limit is 10 ticks of 26309 ms, or 20 when snooze is hidden. Reaching it runs
                // the same listener as the button, so done() stops the ring and closes the screen.
                if (currentSeconds >= (nosnooze?526180:263090)){ //Time limit reached, snooze or dismiss automatically
                    mTickerStopped = true; //Stopping the timer
                    if (nosnooze){
                        dismiss.performClick();
                    } else {
                        snooze.performClick();
                    }
                } else {
                    // The next tick is queued only while the flag is clear. stopPlayRing sets it,
                    // so the chain ends after any tick already queued has run.
                    if (!mTickerStopped) mHandler.postDelayed(mTicker, 26309);
                }
            }
        };

        //Starting the timer
        mHandler.postDelayed(mTicker, 26309 + 200);
        //Starting media player
        mediaPlayer = new MediaPlayer();
        try {
            int maxvol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // The volume starts at step 1, or 2 when the stream has more than 5 steps, and is
            // capped at the maximum, so it is 0 when the maximum is 0.
            currentVolume = 1; if (maxvol > 5) currentVolume = 2; if (currentVolume > maxvol) currentVolume = maxvol;
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);
            float vol = 1;
            if (maxvol != 0) vol = (float)currentVolume * 1.0f / (float)(maxvol * 1.0);
            mediaPlayer.setVolume(vol, vol);
        } catch (Exception e){ }

        boolean connectArtificialRingtone = false;
        try {
            // The default name selects the bundled raw sound. Any other value is parsed as a URI.
            if (ringtoneurl.equals(defaultringtoneurl)){
                AssetFileDescriptor assf = getResources().openRawResourceFd(R.raw.in_call_alarm);
                if (assf != null)
                {
                    mediaPlayer.setDataSource(assf.getFileDescriptor(), assf.getStartOffset(),
                            assf.getLength());
                    assf.close();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    mediaPlayer.setLooping(true);
                } else connectArtificialRingtone = true; //built-in resource could not be opened
            }
            else {
                // A null Ringtone is taken to mean the URI cannot be played, which sends playback
                // to the fallback chain.
                Ringtone current = RingtoneManager.getRingtone(this, Uri.parse(ringtoneurl));
                if (current != null) {
                    mediaPlayer.setDataSource(this, Uri.parse(ringtoneurl));
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    mediaPlayer.setLooping(true);
                } else {
                    connectArtificialRingtone = true;
                }
            }

        } catch (Exception e){
            Log.i("sc24", "#1 "+e.toString());
            e.printStackTrace();
            connectArtificialRingtone = true;
        }


        // The fallback tries the default alarm sound, then the notification sound, then the
        // ringtone. The last one is used without a check, and any failure here is only logged.
        if (connectArtificialRingtone) {
            try {

                Uri alternateRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (alternateRingtone != null && RingtoneManager.getRingtone(this, alternateRingtone) != null){
                } else {
                    alternateRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    if (alternateRingtone != null && RingtoneManager.getRingtone(this, alternateRingtone) != null){
                    } else {
                        alternateRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE); //Should connect in either way
                    }
                }
                mediaPlayer.setDataSource(this, alternateRingtone);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaPlayer.setLooping(true);
            } catch (Exception e){
                Log.i("sc24", "#2 "+e.toString());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){

        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) return;
        // The immersive flags need API 19. They are applied again each time the window gains
        // focus.
        if (Build.VERSION.SDK_INT >= 19) { //Hiding navigational buttons
            View decorView = getWindow().getDecorView();
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN //hides the status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION //hide navbar
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; //hide navbar
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    private void stopPlayRing(){
        if (mediaPlayer != null){
            mediaPlayer.stop();
        }
        if (rememberedVolumeIndex > 0) if (audioManager != null) audioManager.setStreamVolume(AudioManager.STREAM_ALARM, rememberedVolumeIndex, 0);
        mTickerStopped = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On a rotation or other configuration change the alarm keeps ringing. Only a real close
        // stops it.
        if (!isChangingConfigurations()){ //if user has closed the activity, not tablet just rotated
            Context appContext = getApplicationContext();
            // Leaving without pressing either button counts as a snooze.
            if (!actionPerformed) Snooze(appContext);
            stopPlayRing();
            unregisterReceiver();
        }
    }

}
