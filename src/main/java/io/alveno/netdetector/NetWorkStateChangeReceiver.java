package io.alveno.netdetector;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Pings on every broadcast it receives. Online stops the alarm. Offline starts it once, unless the
 * broadcast came from the alarm itself.
 */
public class NetWorkStateChangeReceiver extends BroadcastReceiver {
    /**
     * Per-instance lock. The static gbAlaramRequired flag is what actually prevents duplicate
     * alarms.
     */
    final  Object lock = new Object();
    @Override
    public void onReceive(Context context, Intent intent) {
        if(isConnectedToInternet(context)){
            // My Network Wi-Fi or Mobile or any other Interface is up and
            // has Internet connectivity
            // Some systems may be flakey to return internet is not available.
            // So update UI to show connected status
            UpdateStatusBarIcon(context, true);
            // Re-arms the guard so the next loss of internet can schedule the alarm again.
            NDService.gbAlaramRequired = true;
            NDAlarmSchedManager oAlarmMan = NDAlarmSchedManager.getInstance(context);
            oAlarmMan.cancelAlarm(); // Stop the Alarm

        }else{
            // My Network Interface is up but has No Internet Connectivity
            UpdateStatusBarIcon(context, false);
            // If the Intent Receives Broadcast is from Alarm, then no need to reset alarm, but for every other Intents reset alarm
            if(!"io.alveno.netdetector.ALARM_CONNECTIVITY_CHANGE".equals(intent.getAction())){
                synchronized (lock) {
                    // When the Broadcast is from Alarm, then repeat will be false, for all other Intents reset and set Alarm for every 2 mins
                    if (NDService.gbAlaramRequired) {
                        NDService.gbAlaramRequired = false;
                        // Set Alarm for 2 mins
                        NDAlarmSchedManager oAlarmMan = NDAlarmSchedManager.getInstance(context);
                        oAlarmMan.setAlarm();
                    }
                }
            }
        }
    }
    // Returns true when we believe internet is available
    public static boolean isConnectedToInternet(Context ctx){
        boolean isNetworkConnected = false;

        ConnectivityManager oCM = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo oNetInfo = oCM.getActiveNetworkInfo();
        // A network that is still connecting also qualifies. The ping then decides the result.
        if(oNetInfo != null && oNetInfo.isConnectedOrConnecting())
        {
            if(!isNetworkConnected) {
                isNetworkConnected = isNetAvailable(ctx);
            }
        }
        return isNetworkConnected;
    }
    /**
     * Sends one ICMP echo through the system ping binary to the address stored under
     * "InternetCheckPingTarget" (default 8.8.8.8). Exit code 0 means a reply came back. Any
     * failure to run it, or an interrupt, yields false.
     */
    public static boolean isNetAvailable(Context ctx) {
        boolean blnResultPing = false;
        Runtime runtime = Runtime.getRuntime();
        try {
            String strPingTarget = PreferenceManager.getDefaultSharedPreferences(ctx).getString("InternetCheckPingTarget", "8.8.8.8");
            Process pProcess = runtime.exec("/system/bin/ping -c 1 " + strPingTarget);
            int nRetVal = pProcess.waitFor();
            pProcess.destroy(); // closes the process's streams
            if (nRetVal == 0) {
               blnResultPing = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return blnResultPing;
    }

    /**
     * Id 1 always replaces the same ongoing notification. A title is, for example, "WIFI -
     * Online", or just "Offline" when there is no active network.
     */
    void UpdateStatusBarIcon(Context ctx, boolean bIsNetConnected){
        String strActiveInterface = GetActiveInterfaceName(ctx);
        Notification oNoti;

        if(bIsNetConnected){
            oNoti = new Notification.Builder(ctx).setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_net_on_checkmark))
                        .setContentTitle(strActiveInterface + "Online").setContentText("Internet Availability")
                        .setSmallIcon(R.drawable.ic_net_on)
                        .setOngoing(true).build();
        }else{
            oNoti = new Notification.Builder(ctx).setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_net_off_cross))
                        .setContentTitle(strActiveInterface + "Offline").setContentText("Internet Availability")
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_net_off).build();
        }


        // On ROMs without these hidden classes or fields, reflection throws and the notification
        // is posted unchanged.
        try {
            // Mark the notification icon as customized on MIUI ROMs
            Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
            Object miuiNotification = miuiNotificationClass.newInstance();
            Field field = miuiNotification.getClass().getDeclaredField("customizedIcon");
            field.setAccessible(true);
            field.set(miuiNotification,true);
            field = oNoti.getClass().getField("extraNotification");
            field.setAccessible(true);
            field.set(oNoti, miuiNotification);
        } catch (Exception e) {
        }


        NotificationManager oNotiMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        oNotiMgr.notify(1,oNoti);
        MainActivity oMainAct = MainActivity.getInstance();
        // The UI list is refreshed only while the activity exists.
        if(oMainAct != null){
            oMainAct.UpdateUIList();
        }
    }

    private String GetActiveInterfaceName(Context ctx) {
        String strActiveNetworkTypeName = "";
        ConnectivityManager oCM = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo oNetInfo = oCM.getActiveNetworkInfo();
        if(oNetInfo != null){
            strActiveNetworkTypeName = oNetInfo.getTypeName() + " - ";
        }
        return strActiveNetworkTypeName;
    }

}
