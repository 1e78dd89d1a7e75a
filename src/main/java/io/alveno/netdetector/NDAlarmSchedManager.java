/*
 * Keeps one process-wide scheduler for a repeating RTC_WAKEUP alarm that delivers to NDAlarmSched.
 * The PendingIntent and the repeat counter are static, so NDAlarmSched and
 * NetWorkStateChangeReceiver share them through getInstance, which also refreshes the stored
 * application context. setAlarm first cancels any earlier alarm, then schedules the first firing
 * one minute ahead, repeating every given number of minutes. Below KitKat it schedules nothing and
 * returns false.
 */
package io.alveno.netdetector;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.Date;

public class NDAlarmSchedManager {
    /**
     * NDAlarmSched increments this count on each firing and cancels once it exceeds 20. Each
     * cancel with a stored PendingIntent resets it to 1.
     */
    public static int iTimesRepeated = 0;
    private Context oCtx;
    private static PendingIntent oPendingIntent = null;
    private static NDAlarmSchedManager oInst = null;
    public static NDAlarmSchedManager getInstance(Context ctx){
        if(oInst == null){
            oInst = new NDAlarmSchedManager();
        }
        // Always replaced with the application context, so the singleton does not keep an activity
        // or receiver context alive.
        oInst.oCtx = ctx.getApplicationContext();
        return oInst;
    }
    boolean setAlarm() {

        // The default period is 2 minutes: the first firing comes one minute from now, then one
        // every 120000 ms.
        return setAlarm(2);
    }

        boolean setAlarm(int RepeatEveryThisMins) {

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            {
                cancelAlarm(oCtx.getApplicationContext(), oPendingIntent);
                AlarmManager am = (AlarmManager) oCtx.getSystemService( Context.ALARM_SERVICE );

            Date dt = new Date();

            Calendar calAlarm = Calendar.getInstance();
            calAlarm.setTime(dt);
            long timeMilis  =  calAlarm.getTimeInMillis();
            timeMilis += (1000*60); // first run one minute from now


            Intent oIntent = new Intent(oCtx, NDAlarmSched.class);
            oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The target class and request code 1 identify this PendingIntent. FLAG_CANCEL_CURRENT
            // replaces any existing match, and cancelAlarm rebuilds a matching one to cancel it.
            oPendingIntent = PendingIntent.getBroadcast(oCtx, 1, oIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // The interval is 60000 ms times the argument. From KitKat on, setRepeating alarms are
            // inexact, so the system may delay or batch firings.
            am.setRepeating(AlarmManager.RTC_WAKEUP, timeMilis, 60000*RepeatEveryThisMins, oPendingIntent);
                return true;
            }
            return false;
        }
        /**
         * The parameter shadows the static field, so reassigning it below leaves the stored
         * PendingIntent unchanged. The null check only decides whether anything is cancelled and
         * the counter reset.
         */
        boolean cancelAlarm(Context context, PendingIntent oPendingIntent)
        {
            if(oPendingIntent == null){
                return false;
            }
            iTimesRepeated = 1;
            Intent oIntent = null;
            AlarmManager am = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );

            oIntent = new Intent(oCtx, NDAlarmSched.class);
            oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // For AlarmManager.cancel, a PendingIntent with the same target class and request code
            // matches the scheduled one. FLAG_UPDATE_CURRENT returns the existing one instead of
            // replacing it.
            oPendingIntent = PendingIntent.getBroadcast(oCtx, 1, oIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(oPendingIntent);
            am.cancel(oPendingIntent);
            return true;
        }
        /**
         * Works like the two-argument form but uses the stored context. The static PendingIntent
         * stays non-null afterwards, so later calls keep cancelling and resetting the counter.
         */
        boolean cancelAlarm()
        {
            if(oPendingIntent == null){
                return false;
            }
            iTimesRepeated = 1;
            Intent oIntent = null;
            AlarmManager am = (AlarmManager)oCtx.getSystemService( Context.ALARM_SERVICE );

            oIntent = new Intent(oCtx, NDAlarmSched.class);
            oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            oPendingIntent = PendingIntent.getBroadcast(oCtx, 1, oIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(oPendingIntent);
            return true;
        }

}
