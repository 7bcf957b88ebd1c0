/*
 * On each broadcast received, reloads the saved alarm list from file and passes every entry to
 * AlarmManager scheduling again.
 */
package com.belrevo.sleepcalculator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RebootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Notifications.Get(context).ResetNotificationsOnReboot();
    }
}
