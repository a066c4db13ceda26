/*
 * Declares a broadcast receiver with the public no-argument constructor the platform needs to
 * create it, plus a static helper that looks up the AlarmManager service from a given context.
 */
package com.elrorex.minivk.service;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBroadcast extends BroadcastReceiver {
    public NotificationBroadcast() {

    }

    public static void scheduleNextNotificationCheck(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    private void checkNotifications() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
