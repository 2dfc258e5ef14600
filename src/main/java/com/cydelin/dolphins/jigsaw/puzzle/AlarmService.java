/*
 * Schedules one wakeup broadcast to AlarmReceiver, cancels it, and reports whether it is still
 * pending. All three operations build the same intent from alarmIntent, so Android matches them to
 * one PendingIntent.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The alarm that tells AlarmReceiver, with the package name as the action, to unlock the next
 * puzzle after notificationInterval milliseconds.
 */
public class AlarmService {

    private final Context context;
    private final AlarmManager alarmManager;

    public AlarmService(Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * A match needs the same component, action and request code 0. With FLAG_NO_CREATE the call
     * returns null instead of creating an intent, and both stopAlarm and isAlarmSet rely on that.
     */
    private PendingIntent alarmIntent(int flags) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    public void startAlarm() {
        long interval = context.getResources().getInteger(R.integer.notificationInterval);
        // The alarm fires once. Setting it again with the same PendingIntent replaces the earlier
        // alarm rather than adding a second one.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, alarmIntent(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void stopAlarm() {
        PendingIntent pendingIntent = alarmIntent(PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself makes isAlarmSet return false afterwards.
            pendingIntent.cancel();
        }
    }

    public boolean isAlarmSet() {
        return alarmIntent(PendingIntent.FLAG_NO_CREATE) != null;
    }
}
