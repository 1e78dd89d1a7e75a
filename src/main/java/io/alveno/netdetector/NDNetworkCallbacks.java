/*
 * Turns system network events into app broadcasts. When a matching network becomes available, is
 * lost, or has its link properties or capabilities change, it sends
 * io.alveno.netdetector.CONNECTIVITY_CHANGE through the stored context, and MainActivity's
 * NetWorkStateChangeReceiver is registered for that action. onLosing only calls the parent. Every
 * broadcast carries a noConnectivity extra of true, whatever the event.
 */
package io.alveno.netdetector;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class NDNetworkCallbacks  extends ConnectivityManager.NetworkCallback {
    Context oCtx;
    /**
     * NDService passes the application context. With a null context, every callback sends nothing.
     */
    NDNetworkCallbacks(Context ctx){
        oCtx = ctx;
    }
    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        if(oCtx != null){
            oCtx.sendBroadcast(CreateConnectivityIntent(true));
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties);
        if(oCtx != null){
            oCtx.sendBroadcast(CreateConnectivityIntent(true));
        }
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        if(oCtx != null){
            oCtx.sendBroadcast(CreateConnectivityIntent(true));
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        if(oCtx != null){
            oCtx.sendBroadcast(CreateConnectivityIntent(true));
        }
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        super.onLosing(network, maxMsToLive);
    }

    private Intent CreateConnectivityIntent(boolean noConnection){
        Intent intent = new Intent();
        intent.setAction("io.alveno.netdetector.CONNECTIVITY_CHANGE");
        intent.putExtra("noConnectivity", noConnection);
        return intent;
    }
}
