/*
 * Handles each firing of the alarm set by NDAlarmSchedManager while holding a partial wake lock.
 * Once the shared counter is above 20 it cancels the repeating alarm. Otherwise it increments the
 * counter and broadcasts io.alveno.netdetector.ALARM_CONNECTIVITY_CHANGE, which makes
 * NetWorkStateChangeReceiver recheck connectivity.
 */
package io.alveno.netdetector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

// Invoked on each scheduled alarm
public class NDAlarmSched extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Wakelock to keep CPU ON
        PowerManager oPm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock oWl = oPm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NDANKSChedTimer");
        oWl.acquire();
        NDAlarmSchedManager oAlarmMan = NDAlarmSchedManager.getInstance(context);
        // After cancelAlarm resets the count to 1, firings broadcast for counts 1 through 20, and
        // the next firing cancels.
        if(NDAlarmSchedManager.iTimesRepeated > 20){
            oAlarmMan.cancelAlarm();
            oWl.release();
            return;
        }

        NDAlarmSchedManager.iTimesRepeated++;

        Intent broadIntent = new Intent();
        broadIntent.setAction("io.alveno.netdetector.ALARM_CONNECTIVITY_CHANGE");
        broadIntent.putExtra("noConnectivity", "true");
        context.sendBroadcast(broadIntent);

        oWl.release();
    }

}
