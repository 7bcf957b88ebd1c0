/*
 * Hosts the React Native UI and forwards system callbacks to NativeTasks: reminder taps, whether
 * from the launching intent or from a new intent while the app is open, the sign-in result, and
 * the outcome of the permission request as a JS event.
 */
package com.belrevo;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class MainActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A tapped reminder opened the app: initialload hands it to the JS side.
        Intent intent = getIntent();
        if (intent.hasExtra("notificationid")) {
            // Missing extras read as 0, and the values stay in NativeTasks' static fields.
            NativeTasks.ClickedNotificationID = intent.getIntExtra("notificationid", 0);
            NativeTasks.ClickedNotificationWakeup = intent.getLongExtra("wakeup", 0);
            NativeTasks.ClickedNotificationCycles = intent.getIntExtra("cycles", 0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A tapped reminder reached the app while it was open.
        if (intent.hasExtra("notificationid"))
            NativeTasks.SendNotificationEvent(intent.getIntExtra("notificationid", 0), intent.getLongExtra("wakeup", 0), intent.getIntExtra("cycles", 0));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the superclass alone.
        if (requestCode == NativeTasks.REQUEST_CODE_SIGN_IN) NativeTasks.HandleSignInResult(resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NativeTasks asks for the record and notification permissions with request code 200.
        if (requestCode == 200) {
            WritableMap eventData = Arguments.createMap();
            // Only the first permission's result is reported. An empty grantResults, which Android
            // gives when the request is cancelled, is sent as -1.
            eventData.putInt("result", grantResults.length > 0 ? grantResults[0] : -1);
            NativeTasks.emitJSEvent("onPermissionGrantResult", eventData);
        }
    }
}
