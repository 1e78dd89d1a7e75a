/*
 * Shows the active network as a single list entry and keeps that entry current as connectivity
 * changes. onCreate starts NDService and registers NetWorkStateChangeReceiver for the system's
 * connectivity broadcast and the app's own two actions on a background HandlerThread. It then
 * fills the list. The receiver later reaches the activity through the static getInstance and calls
 * UpdateUIList, which reruns ReadAllNetworkInterfaces on the UI thread. oarrlstNetworkInterfaces
 * is shared with the adapter, so each change to it is followed by notifyDataSetChanged. The
 * floating button fetches the external IP from a configurable URL in a background task and shows
 * the reply in a text view and a toast.
 */
package io.alveno.netdetector;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class MainActivity extends AppCompatActivity {
    /**
     * Backing list given to NetworksListAdapter in onCreate. ReadAllNetworkInterfaces clears and
     * refills it, so it holds at most one entry at a time.
     */
    ArrayList<INetworkInfo> oarrlstNetworkInterfaces = new ArrayList<>();
    private ListView lstNetworksView;
    private int lstSelectedIndex;

    NetworksListAdapter oNetworkLstAdaptor;

    /**
     * NetWorkStateChangeReceiver pings, so it runs on this thread rather than the UI thread. Both
     * are released in onDestroy.
     */
    HandlerThread oReceiverThread = new HandlerThread("NetWorkStateChangeReceiver");
    NetWorkStateChangeReceiver oNetStateReceiver = new NetWorkStateChangeReceiver();

    /**
     * Set in onCreate and cleared in onDestroy. The receiver has no other reference to the
     * activity, so it gets either the live instance or null.
     */
    private static MainActivity oMainAct = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        oMainAct = this;

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The HTTP request blocks, so it runs in the task's background method, and the
                // result arrives in onPostExecute on the UI thread.
                new NetworkOpInBack().execute("GetExternalIP");
                Snackbar.make(view, "Requesting External IP ...", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        Intent serviceIntent = new Intent(getApplicationContext(),NDService.class);
        // On Lollipop and later, the service registers the network callback that sends the
        // io.alveno.netdetector.CONNECTIVITY_CHANGE broadcast the receiver below listens for.
        startService(serviceIntent);

        try {
            ConnectivityManager oCM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            oCM.getActiveNetworkInfo();

        }catch(Exception ex){
            ex.printStackTrace();
        }
        String strDevManu = "xiaomi";
        // The comparison ignores case. When the device's Build.MANUFACTURER matches the string
        // above, the vendor's auto-start management screen is opened, and this happens on every
        // onCreate.
        if (strDevManu.equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            MainActivity.this.startActivity(intent);
        }
        // Register for Network Activities
        IntentFilter oIntentNetworkFilter = new IntentFilter();
        // The first action is the system connectivity broadcast. The second comes from
        // NDNetworkCallbacks and the third from NDAlarmSched, so one receiver handles all three
        // sources.
        oIntentNetworkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        oIntentNetworkFilter.addAction("io.alveno.netdetector.CONNECTIVITY_CHANGE");
        oIntentNetworkFilter.addAction("io.alveno.netdetector.ALARM_CONNECTIVITY_CHANGE");
        // The thread must be running before getLooper is called, because getLooper returns null
        // for a thread that was never started. The Handler built from that looper makes onReceive
        // run on this thread instead of the main one.
        oReceiverThread.start();
        registerReceiver(oNetStateReceiver, oIntentNetworkFilter, null, new Handler(oReceiverThread.getLooper()));
        lstNetworksView = (ListView)findViewById(R.id.main_lst);
        oNetworkLstAdaptor = new NetworksListAdapter(this,R.layout.rowlist,oarrlstNetworkInterfaces);
        lstNetworksView.setAdapter(oNetworkLstAdaptor);
        // Runs after the adapter is attached, because ReadAllNetworkInterfaces calls
        // notifyDataSetChanged on it.
        ReadAllNetworkInterfaces();

    }
    /**
     * Returns null before onCreate and after onDestroy, so callers must check for null.
     */
    public static MainActivity getInstance()
    {
        return oMainAct;
    }
    public void UpdateUIList(){
        // The receiver calls UpdateUIList from its background thread, but the list and its adapter
        // may only be touched on the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReadAllNetworkInterfaces();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering comes before quit(), so no new broadcast is posted to the looper that
        // quit() then stops.
        unregisterReceiver(oNetStateReceiver);
        oReceiverThread.quit();
        oMainAct = null;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
                Intent ointentSettings = new Intent(this.getApplicationContext(),Settings.class);
                startActivity(ointentSettings);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the list as a single entry. Any exception, including no active network (null
     * NetworkInfo), still adds the partly filled entry. The ping runs in the background, and the
     * entry shows its result once ping exits.
     */
    public void ReadAllNetworkInterfaces() {
        INetworkInfo oNetInfo = new NetworkInfoBase();
        try{
            oarrlstNetworkInterfaces.clear();

            ConnectivityManager oCM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo oActNetInfo = oCM.getActiveNetworkInfo();
            oNetInfo.setConnected(oActNetInfo.isConnected());
            oNetInfo.setInterfaceName(oActNetInfo.getTypeName());
            // Read if Internet is Available
            if(oActNetInfo.isConnectedOrConnecting()) {
                // The task captures oNetInfo and sets its flag after this method has returned. By
                // then the entry is already in the list, so onPostExecute only has to notify the
                // adapter.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // The ping blocks until the process exits, so it runs in doInBackground
                        // rather than on the UI thread.
                        return NetWorkStateChangeReceiver.isNetAvailable(getApplicationContext());
                    }

                    @Override
                    protected void onPostExecute(Boolean bIsNetAvailable) {
                        oNetInfo.setInternetAvailable(bIsNetAvailable);
                        oNetworkLstAdaptor.notifyDataSetChanged();
                    }
                }.execute();
            }
            // Only mobile and Wi-Fi connections get a name and an address. Any other type is
            // marked unknown and keeps just the connected flag and the interface name set above.
            switch (oActNetInfo.getType()){
                case ConnectivityManager.TYPE_MOBILE:
                    oNetInfo.setNetworkType(INetworkInfo.eNetworkType.TYPE_CELLULAR);
                    try {
                        TelephonyManager oTelMgr = (TelephonyManager)this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                        String strCarrierName = oTelMgr.getNetworkOperatorName();
                        oNetInfo.setConnectedNetName(strCarrierName);
                        // Walks every interface and every address on it. Each non-loopback address
                        // overwrites the one before, so the entry keeps the last address found,
                        // which can come from any interface and can be IPv6.
                        for (Enumeration<NetworkInterface> oAllNetIntfs = NetworkInterface.getNetworkInterfaces(); oAllNetIntfs.hasMoreElements(); ) {
                            NetworkInterface oNetInterface = oAllNetIntfs.nextElement();
                            for (Enumeration<InetAddress> oInetAddr = oNetInterface.getInetAddresses(); oInetAddr.hasMoreElements(); ) {
                                InetAddress oiNetAddr = oInetAddr.nextElement();
                                if (!oiNetAddr.isLoopbackAddress()) {
                                    oNetInfo.setIpAddr(oiNetAddr.getHostAddress().toString());
                                }
                            }
                        }
                        oNetInfo.setExtraDetails(ReadOtherTelphonyDetails());
                    }
                    catch (Exception ex) {
                        // An exception anywhere in this block is logged here and leaves whatever
                        // was already set, including the network type.
                        Log.e("NetDetector", "Exception reading IP Address for Mobile" + ex.toString());
                    }
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    oNetInfo.setNetworkType(INetworkInfo.eNetworkType.TYPE_WIFI);
                    WifiManager oWifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo oWifiInfo = oWifiMan.getConnectionInfo();
                    // getIpAddress packs the IPv4 address into an int with the first octet in the
                    // low byte. formatIpAddress turns it into dotted text, so 0x0101A8C0 becomes
                    // 192.168.1.1.
                    int iIPAddr = oWifiInfo.getIpAddress();
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE)
                        oNetInfo.setIpAddr(android.text.format.Formatter.formatIpAddress(iIPAddr));
                    // For Wi-Fi, the network name stored is the access point's BSSID, not the
                    // SSID.
                    oNetInfo.setConnectedNetName(oWifiInfo.getBSSID());
                    break;
                default:
                    oNetInfo.setNetworkType(INetworkInfo.eNetworkType.TYPE_UNKNOWN);
                    break;
            }
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }

        oarrlstNetworkInterfaces.add(oNetInfo);
        oNetworkLstAdaptor.notifyDataSetChanged();

    }

    /**
     * Builds newline-separated "label : value" text. The SIM count is added only on API 23 and
     * later. For a GSM location it adds the cell ID and LAC. For CDMA it adds the base station ID
     * and system ID under the same two labels. A null or other location adds nothing for the cell.
     * An exception from any telephony read skips the remaining lines but keeps what was already
     * built.
     */
    private String ReadOtherTelphonyDetails() {
        String strExtDetails = "";
        TelephonyManager oTelMgr = (TelephonyManager) this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            strExtDetails = "No of SIMs : " + String.valueOf(oTelMgr.getPhoneCount()) + "\n";
        }
        try {
            CellLocation oCellLoc = oTelMgr.getCellLocation();
            if (oCellLoc instanceof GsmCellLocation) {
                GsmCellLocation oGsmCellLoc = (GsmCellLocation) oCellLoc;
                strExtDetails += "Cell ID: " + Integer.toString(oGsmCellLoc.getCid()) + "\n";
                strExtDetails += "Location Area Code : " + Integer.toString(oGsmCellLoc.getLac()) + "\n";
            }else if (oCellLoc instanceof CdmaCellLocation) {
                CdmaCellLocation oCdmaCellLoc = (CdmaCellLocation) oCellLoc;
                strExtDetails += "Cell ID: " + Integer.toString(oCdmaCellLoc.getBaseStationId()) + "\n";
                strExtDetails += "Location Area Code : " + Integer.toString(oCdmaCellLoc.getSystemId()) + "\n";
            }
            strExtDetails += "Device ID : " + oTelMgr.getDeviceId() + "\n";
            strExtDetails += "Subscriber ID IMSI : " + oTelMgr.getSubscriberId() + "\n";
            strExtDetails += "SIM Serial No : " + oTelMgr.getSimSerialNumber() + "\n";
        }catch(Exception ex)
        {
            Log.e("NetDetector", "Cell Location Reading Exception" + ((ex.getMessage()) == null ? "Cannot get cell location" : ex.getMessage()));

        }
        return  strExtDetails;
    }


    /**
     * Blocking fetch of the external IP text from the URL stored under "ExternalIPServiceURL". It
     * must run off the main thread, where Android rejects network calls. It returns the body, a
     * fixed message, the status line, or the exception's message, which can be null.
     */
    String getExternalIPAddress() {
        HttpClient oHttpClient;
        String strRetString;
        try {

            oHttpClient = new DefaultHttpClient();
            HttpGet oHttpGet = new HttpGet(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ExternalIPServiceURL", "http://ifcfg.me/ip"));
            HttpResponse oResponse = oHttpClient.execute(oHttpGet);
            HttpEntity oEntity = oResponse.getEntity();

            if (oEntity != null) {

                long len = oEntity.getContentLength();
                // A length of -1 means the size is unknown. Such bodies, and any of 1024 bytes or
                // more, are not read and give the fixed text instead.
                if (len != -1 && len < 1024) {
                    strRetString = EntityUtils.toString(oEntity);
                } else {
                    strRetString = "Response very long";
                }
            } else {
                // With no entity, the status line text is returned, for example "HTTP/1.1 204 No
                // Content".
                strRetString = oResponse.getStatusLine().toString();
            }
            oHttpClient.getConnectionManager().shutdown();
        } catch (Exception ex) {
            strRetString = ex.getMessage();
        }
        return strRetString;
    }

    /**
     * The execute argument is not read. The URL is the one stored under "ExternalIPServiceURL"
     * (default http://ifcfg.me/ip).
     */
    public class NetworkOpInBack extends AsyncTask<String, String, String> {

        private Exception exception;

        @Override
        protected String doInBackground(String... params) {
            String strRetString;
            try {

                HttpClient oHttpClient = new DefaultHttpClient();
                // Unlike getExternalIPAddress, this request sends a desktop browser User-Agent and
                // a Referer header. The size limit and return cases are the same.
                HttpProtocolParams.setUserAgent(oHttpClient.getParams(), "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");

                HttpGet oHttpGet = new HttpGet(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ExternalIPServiceURL", "http://ifcfg.me/ip"));
                oHttpGet.setHeader("Referer","http://ifcfg.me");
                HttpResponse oResponse = oHttpClient.execute(oHttpGet);
                HttpEntity oEntity = oResponse.getEntity();

                if (oEntity != null) {

                    long len = oEntity.getContentLength();
                    if (len != -1 && len < 1024) {
                        strRetString = EntityUtils.toString(oEntity);
                    } else {
                        strRetString = "Response very long";
                    }
                } else {
                    strRetString = oResponse.getStatusLine().toString();
                }
                oHttpClient.getConnectionManager().shutdown();
            } catch (Exception ex) {
                this.exception = ex;
                strRetString = ex.getMessage();
            }
            return strRetString;
        }

        /**
         * Runs on the UI thread. The result, which is the exception message after a failure and
         * may be null, goes to txtExternalIP with a prefix and to a toast.
         */
        @Override protected void onPostExecute(String strResult) {
            super.onPostExecute(strResult);
            TextView otxtExtIP = (TextView)findViewById(R.id.txtExternalIP);
            otxtExtIP.setText("External IP: " + strResult);
            Toast.makeText(getApplicationContext(), strResult, Toast.LENGTH_LONG).show();
        }
    }
}
