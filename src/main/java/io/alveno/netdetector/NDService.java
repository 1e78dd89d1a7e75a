/*
 * Long-running service, started from MainActivity. On API 21 and later it registers
 * NDNetworkCallbacks for networks that have both the internet and validated capabilities, and it
 * unregisters the callback when destroyed. START_STICKY asks the system to recreate the service
 * after it is killed, which repeats the registration in onCreate.
 */
package io.alveno.netdetector;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;

public class NDService extends Service {
    public NDService() {
    }
    /**
     * NetWorkStateChangeReceiver sets this to false when it schedules the retry alarm and back to
     * true once internet is found, so only one alarm chain starts per outage.
     */
    public static boolean gbAlaramRequired = true;

    public static int igInterval = 2;
    public static boolean bgIsTimerEnabled = false;

    private NDNetworkCallbacks oNetworkCallbacks = null;

    @Override
    public void onCreate() {
        super.onCreate();
        RegisterForNetworkMonitoring();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored. All setup happens in onCreate, which runs once per service
        // instance, so repeated startService calls register no extra callbacks.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Null below Lollipop, where no callback was registered.
        if(oNetworkCallbacks != null){
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(oNetworkCallbacks);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    private void RegisterForNetworkMonitoring(){
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            ConnectivityManager oCM = (ConnectivityManager)  getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder  oNwBuilder = new NetworkRequest.Builder();
            oNwBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // Because VALIDATED is required, only networks the system has checked as reaching the
            // internet match. So onAvailable marks a working connection, and onLost marks the loss
            // of one.
            oNwBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            oNetworkCallbacks = new NDNetworkCallbacks(getApplicationContext());
            oCM.registerNetworkCallback(oNwBuilder.build(), oNetworkCallbacks);
        }
    }
}
