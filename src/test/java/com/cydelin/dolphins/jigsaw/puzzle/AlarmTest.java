/*
 * Robolectric tests of the unlock alarm. Each test fires the scheduled alarm by hand through the
 * receiver that the manifest resolves for its broadcast. It then checks the puzzle states read
 * from the pack, the last notification, the "Brojac" pref, the counter file and whether a next
 * alarm is set.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmTest extends AppTest {

    UIApplication app = (UIApplication) RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Fires the alarm that is set, as the system does when its time comes: the alarm goes, and its
     * broadcast reaches the receiver that the manifest names for it.
     */
    void fireAlarm() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow's list, unlike
        // peekNextScheduledAlarm. A later peek therefore shows only an alarm that the receiver set
        // anew.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(app.getPackageName(), broadcast.getAction());
        // The first matching receiver is instantiated by reflection and called directly, so
        // onReceive runs synchronously before the assertions. It needs a public no-argument
        // constructor.
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(broadcast, 0).get(0);
        ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, broadcast);
    }

    PuzzleGameState state(String pack, int index) {
        // Reads the states of six puzzles in the pack's folder; index 4 is the fifth puzzle.
        return app.readPuzzleGameStates(app.path(pack), 6)[index];
    }

    String lastNotificationText() {
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Text of the most recently posted notification; this throws if none was posted.
        return posted.get(posted.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void eachAlarmPostsANotificationAndUnlocksTheNextPuzzle() throws Exception {
        assertEquals(PuzzleGameState.LOCKED, state("pack1", 4));
        fireAlarm();
        assertTrue(lastNotificationText().contains("DOLPHINS"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.punch), manager.getNotificationChannel("NOTIF").getSound());
        assertEquals(PuzzleGameState.NONE, state("pack1", 4));
        // After one alarm, the pref and the first number in the counter file both read 5.
        assertEquals(5, UIApplication.prefs.getInt("Brojac", 0));
        assertEquals(5, app.readFromFile()[0]);
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void afterPack1TheAlarmsUnlockPack2UntilNoneIsLeft() throws Exception {
        // With the pref at 6, the alarm unlocks pack2's fifth puzzle and the notification names
        // SEA LIFE.
        UIApplication.editor.putInt("Brojac", 6).commit();
        fireAlarm();
        assertTrue(lastNotificationText().contains("SEA LIFE"));
        assertEquals(PuzzleGameState.NONE, state("pack2", 4));

        fireAlarm();
        assertEquals(PuzzleGameState.NONE, state("pack2", 5));
        // Once pack2's sixth puzzle is unlocked, the receiver sets no further alarm.
        assertNull(alarms.peekNextScheduledAlarm());

        // A reboot sets the alarm again only while locked puzzles remain.
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(alarms.peekNextScheduledAlarm());
        // Rewriting both the pref and the counter file makes the next boot broadcast schedule an
        // alarm again.
        UIApplication.editor.putInt("Brojac", 7).commit();
        app.writeToFile("7+12");
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void theCounterFileWinsOverThePrefsOnlyWhenItsTotalMatches() throws Exception {
        app.writeToFile("5+10");
        fireAlarm();
        assertEquals(PuzzleGameState.NONE, state("pack1", 4));

        // With this file and the pref lowered to 4, the alarm still unlocks index 5, so the file
        // decides here.
        app.writeToFile("5+12");
        UIApplication.editor.putInt("Brojac", 4).commit();
        fireAlarm();
        assertEquals(PuzzleGameState.NONE, state("pack1", 5));
    }
}
