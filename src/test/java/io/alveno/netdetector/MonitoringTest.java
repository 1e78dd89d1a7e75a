/*
 * Joins NDService, the connectivity receiver and the re-check alarm through real broadcasts, then
 * checks the status notification, alarm scheduling and the static gbAlaramRequired flag. Each
 * broadcast is handled on the activity's receiver thread and then on the main looper, so broadcast
 * idles both loopers in that order. gbAlaramRequired is static and outlives a single test, so
 * setUp sets it to true each time.
 */
package io.alveno.netdetector;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NDService, NetWorkStateChangeReceiver and the re-check alarm, joined as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    Application app;
    /**
     * Shadow of the alarm manager, used both to list scheduled alarms and to fire them.
     */
    ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("InternetCheckPingTarget", "127.0.0.1").commit();
        NDService.gbAlaramRequired = true;
    }

    void broadcast(MainActivity oMainAct, String strAction) {
        app.sendBroadcast(new Intent(strAction));
        // The receiver runs on the activity's own handler thread, so its looper is drained before
        // the main looper handles anything the receiver posted.
        shadowOf(oMainAct.oReceiverThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String notificationTitle() {
        NotificationManager oNotiMgr = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries the connectivity status; its title is the interface type plus
        // "Online", or just "Offline".
        return shadowOf(shadowOf(oNotiMgr).getNotification(1)).getContentTitle().toString();
    }

    @Test
    public void serviceCallbacksBroadcastConnectivityChangeExceptOnLosing() {
        Robolectric.setupService(NDService.class);
        // Takes the first network callback, the one NDService registered when it was created.
        ConnectivityManager.NetworkCallback oCallback = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkCallbacks().iterator().next();

        // onLosing must not broadcast, while onAvailable and onLost each send one intent, giving
        // 2; the first carries the app's own action.
        oCallback.onLosing(null, 1000);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        oCallback.onAvailable(null);
        oCallback.onLost(null);
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        assertEquals("io.alveno.netdetector.CONNECTIVITY_CHANGE", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void onlineBroadcastPostsOnlineNotificationRearmsGuardAndCancelsAlarm() {
        MainActivity oMainAct = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.setActiveNetwork(app, MainActivityTest.network(ConnectivityManager.TYPE_WIFI, "WIFI"));
        // An armed alarm and a cleared flag set up the state that a successful online check must
        // undo.
        NDAlarmSchedManager.getInstance(app).setAlarm();
        NDService.gbAlaramRequired = false;

        broadcast(oMainAct, "io.alveno.netdetector.CONNECTIVITY_CHANGE");

        assertEquals("WIFI - Online", notificationTitle());
        assertTrue(NDService.gbAlaramRequired);
        // Going online also cancels the re-check alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("WIFI", MainActivityTest.text(MainActivityTest.row(oMainAct), R.id.txtInterfaceName));
    }

    @Test
    public void offlineBroadcastSetsAlarmOnceAndNotFromAlarm() {
        MainActivityTest.setActiveNetwork(app, null);
        MainActivity oMainAct = Robolectric.buildActivity(MainActivity.class).setup().get();
        View v = MainActivityTest.row(oMainAct);
        assertEquals("Disconnected", MainActivityTest.text(v, R.id.txtIsConnected));
        assertEquals("Internet - Offline", MainActivityTest.text(v, R.id.txtIsInternetAvailable));
        assertEquals(Color.RED, ((TextView) v.findViewById(R.id.txtIsInternetAvailable)).getCurrentTextColor());

        // A check triggered by the alarm while offline updates the notification but never arms
        // another alarm.
        broadcast(oMainAct, "io.alveno.netdetector.ALARM_CONNECTIVITY_CHANGE");
        assertEquals("Offline", notificationTitle());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        broadcast(oMainAct, "android.net.conn.CONNECTIVITY_CHANGE");
        // A system connectivity change while offline arms one repeating alarm every 2 minutes
        // (120000 ms) and clears the flag.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(2 * 60000L, alarms.peekNextScheduledAlarm().getIntervalMs());
        assertFalse(NDService.gbAlaramRequired);
        // Removing the alarm from the shadow makes any second arming visible; with the flag still
        // false, the app's action arms none.
        alarms.getNextScheduledAlarm();
        broadcast(oMainAct, "io.alveno.netdetector.CONNECTIVITY_CHANGE");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmBroadcastsRecheckAndStopsAfterTwentyRuns() {
        NDAlarmSchedManager.getInstance(app).setAlarm();
        // Starting iTimesRepeated at 1 fixes the count, so the alarm fires 21 times before none is
        // left scheduled; the cap of 30 only stops a loop that never ends.
        NDAlarmSchedManager.iTimesRepeated = 1;
        int iRuns = 0;
        for (; iRuns < 30 && alarms.peekNextScheduledAlarm() != null; iRuns++) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(21, iRuns);
        int iRechecks = 0;
        for (Intent oIntent : shadowOf(app).getBroadcastIntents()) {
            if ("io.alveno.netdetector.ALARM_CONNECTIVITY_CHANGE".equals(oIntent.getAction())) iRechecks++;
        }
        // Only 20 of the 21 firings send the re-check broadcast; the last firing ends the series.
        assertEquals(20, iRechecks);
        // The most recent wake lock must not still be held once the series ends.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
