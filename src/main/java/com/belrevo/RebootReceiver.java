/*
 * When it receives a broadcast, it reloads the stored reminders and schedules each one again with
 * AlarmManager.
 */
package com.belrevo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent)
    {
        Notifications list = Notifications.Get(context);
        list.ResetNotificationsOnReboot();
    }
}
