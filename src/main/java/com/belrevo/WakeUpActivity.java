package com.belrevo;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WakeUpActivity extends AppCompatActivity {
    /** The ringing alarm this screen shows; TrackingService sets it before it opens the screen. */
    public static WakeUp wakeup = null;
    Button dismiss, snooze;
    TextView waketext;
    boolean actionPerformed = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wakeup);
        dismiss = findViewById(R.id.button);
        snooze = findViewById(R.id.buttonsnooze);
        actionPerformed = false;
        NativeTasks.setdrawoverlockscreeninternal(true);
        try {
            if (NativeTasks.languageFromSettings(this).equals("ru")){
                ((TextView)findViewById(R.id.alarmtext)).setText("Будильник");
                snooze.setText("Подремать");
            }
        } catch (Exception e){
        }

        //Looking for parameters: without a WakeUp from the service, one is made from the extras
        Intent intent = getIntent();
        if (wakeup == null) {
            String ringtoneurl = intent.hasExtra("ringtoneurl") ? intent.getStringExtra("ringtoneurl") : null;
            wakeup = new WakeUp(this, ringtoneurl == null ? "" : ringtoneurl, intent.hasExtra("nosnooze"), intent.getLongExtra("ticket", System.currentTimeMillis()));
        }
        wakeup.wakeUpActivity = this;
        if (wakeup.nosnooze){
            snooze.setVisibility(View.INVISIBLE);
        }

        //Chaging text
        waketext = findViewById(R.id.waketext);
        Date today = Calendar.getInstance().getTime();
        DateFormat formatter = SimpleDateFormat.getDateInstance(DateFormat.FULL);
        waketext.setText(formatter.format(today));

        //Waking device up
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wakeup.onStop();
            }
        });

        snooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wakeup.onSnooze();
            }
        });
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
     * WakeUp calls this when the alarm has ended. The flag is set before finish() so onDestroy
     * does not also snooze.
     */
    public void activitydone(){
        actionPerformed = true;
        wakeup = null;
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){

        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) return;
        // The immersive flags need API 19. They are applied again each time the window gains
        // focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //Hiding navigational buttons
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On a rotation or other configuration change the alarm keeps ringing. Only a real close
        // stops it.
        if (!isChangingConfigurations()){ //if user has closed the activity, not tablet just rotated
            // Leaving without pressing either button counts as a snooze.
            if (!actionPerformed && wakeup != null) wakeup.onSnooze();
        }
    }

}
