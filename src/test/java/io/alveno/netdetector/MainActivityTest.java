/*
 * Drives MainActivity inside Robolectric and checks what it starts, registers and shows: a service
 * start and a connectivity receiver at launch, one list row filled from the active network, Wi-Fi
 * or telephony details, the settings menu and the fab's external-IP lookup. The static helpers
 * setActiveNetwork, network, row and text build a fake active network and read the single row
 * back, and MonitoringTest reuses them. Each test sets shadow state first and builds the activity
 * afterwards. The ping and the IP lookup finish later, so tests drain executors or idle the main
 * looper before reading their results.
 */
package io.alveno.netdetector;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import io.alveno.netdetector.stubs.ExternalIpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric application for the current test, fetched again in pingThisMachine before each
     * test.
     */
    Application app;

    @Before
    public void pingThisMachine() {
        app = RuntimeEnvironment.getApplication();
        // Aiming the ping at the loopback address makes the Internet Online/Offline result depend
        // only on this machine, not on outside connectivity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("InternetCheckPingTarget", "127.0.0.1").commit();
    }

    static void setActiveNetwork(Context ctx, NetworkInfo oNetInfo) {
        // Replaces the active network that the shadow ConnectivityManager reports; passing null
        // leaves no active network, which the row shows as Disconnected.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(oNetInfo);
    }

    /** A connected network with the type name that a device gives it. */
    static NetworkInfo network(int iType, String strTypeName) {
        // A network of the given type that is available, with subtype 0, and CONNECTED in both its
        // detailed and plain state.
        NetworkInfo oNetInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, iType, 0, true, NetworkInfo.State.CONNECTED);
        // The type name sits in a private field, so it is written by reflection; the row's
        // interface name and the notification title (for example "WIFI - Online") carry this text.
        ReflectionHelpers.setField(oNetInfo, "mTypeName", strTypeName);
        return oNetInfo;
    }

    static View row(MainActivity oMainAct) {
        ListView lst = (ListView) oMainAct.findViewById(R.id.main_lst);
        // Fails unless the adapter holds exactly one row, so every caller reads the single
        // active-network row.
        assertEquals(1, lst.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh view, so the texts reflect the
        // adapter's current data rather than a recycled row.
        return lst.getAdapter().getView(0, null, lst);
    }

    static String text(View v, int id) {
        // String.valueOf turns null text into "null" instead of throwing, so a missing value fails
        // the assertion with a readable message.
        return String.valueOf(((TextView) v.findViewById(id)).getText());
    }

    @Test
    public void startStartsServiceRegistersReceiverAndShowsRow() {
        // Holding AsyncTask work in a paused executor lets the test read the row both before and
        // after the ping finishes.
        PausedExecutorService oPingExecutor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(oPingExecutor);
        MainActivity oMainAct = Robolectric.buildActivity(MainActivity.class).setup().get();

        // NDService must be the first service started; getNextStartedService also takes it off the
        // shadow's queue.
        assertEquals(NDService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With the default manufacturer, launch starts no other activity.
        assertNull(shadowOf(oMainAct).getNextStartedActivity());
        boolean bRegistered = false;
        // Other receivers may be registered too, so all are scanned for one that handles the
        // system action and both app actions on a handler whose looper is not the main one.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            IntentFilter f = w.getIntentFilter();
            bRegistered |= w.getBroadcastReceiver() instanceof NetWorkStateChangeReceiver
                    && f.hasAction("android.net.conn.CONNECTIVITY_CHANGE")
                    && f.hasAction("io.alveno.netdetector.CONNECTIVITY_CHANGE")
                    && f.hasAction("io.alveno.netdetector.ALARM_CONNECTIVITY_CHANGE")
                    && w.scheduler != null && w.scheduler.getLooper() != Looper.getMainLooper();
        }
        assertTrue(bRegistered);
        // The ping runs off the UI thread, so the row shows its result only once ping exits.
        assertEquals("Internet - Offline", text(row(oMainAct), R.id.txtIsInternetAvailable));
        // runAll completes the held ping; idling the main looper then delivers its result to the
        // UI thread before the row is rebuilt.
        oPingExecutor.runAll();
        shadowOf(oMainAct.getMainLooper()).idle();
        View v = row(oMainAct);
        assertEquals("Connected", text(v, R.id.txtIsConnected));
        assertEquals("Internet - Online", text(v, R.id.txtIsInternetAvailable));
        assertEquals(Color.GREEN, ((TextView) v.findViewById(R.id.txtIsInternetAvailable)).getCurrentTextColor());
    }

    @Test
    public void startOnXiaomiOpensAutostartScreen() {
        // With this manufacturer set, launch must open a vendor autostart screen by its explicit
        // component.
        ShadowBuild.setManufacturer("Xiaomi");
        MainActivity oMainAct = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                shadowOf(oMainAct).getNextStartedActivity().getComponent());
    }

    @Test
    public void wifiRowShowsFormattedIpAndBssid() throws Exception {
        setActiveNetwork(app, network(ConnectivityManager.TYPE_WIFI, "WIFI"));
        WifiInfo oWifiInfo = ShadowWifiInfo.newInstance();
        // The row must show the address in dotted form and the BSSID as the network name.
        shadowOf(oWifiInfo).setInetAddress(InetAddress.getByName("192.0.2.7"));
        shadowOf(oWifiInfo).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(oWifiInfo);

        MainActivity oMainAct = Robolectric.buildActivity(MainActivity.class).setup().get();
        View v = row(oMainAct);
        assertEquals("WIFI", text(v, R.id.txtInterfaceName));
        assertEquals("192.0.2.7", text(v, R.id.txtIPAddr));
        assertEquals("02:00:00:00:00:01", text(v, R.id.txtConnectedNetworkName));

        // Reusing that row for a disconnected network shows no network name.
        setActiveNetwork(app, null);
        // Refreshes the adapter's data from the now-empty active network without rebuilding the
        // activity.
        oMainAct.ReadAllNetworkInterfaces();
        ListView lst = (ListView) oMainAct.findViewById(R.id.main_lst);
        // Passing the earlier view v as convertView checks that recycling clears the stale BSSID
        // to an empty string instead of keeping it.
        assertEquals("", text(lst.getAdapter().getView(0, v, lst), R.id.txtConnectedNetworkName));
    }

    @Test
    public void mobileRowShowsCarrierAndTelephonyDetails() {
        // Grants the phone-state and coarse-location permissions before the activity reads
        // telephony details for the row.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION");
        setActiveNetwork(app, network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
        TelephonyManager oTelMgr = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(oTelMgr).setNetworkOperatorName("Carrier One");
        shadowOf(oTelMgr).setPhoneCount(2);
        GsmCellLocation oCell = new GsmCellLocation();
        // setLacAndCid takes the area code first, so the row shows Cell ID 34 and Location Area
        // Code 12.
        oCell.setLacAndCid(12, 34);
        shadowOf(oTelMgr).setCellLocation(oCell);
        shadowOf(oTelMgr).setDeviceId("dev-1");
        shadowOf(oTelMgr).setSubscriberId("imsi-1");
        shadowOf(oTelMgr).setSimSerialNumber("sim-1");

        View v = row(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("MOBILE", text(v, R.id.txtInterfaceName));
        assertEquals("Carrier One", text(v, R.id.txtConnectedNetworkName));
        // Each detail sits on its own line, the last one also ending in a newline, in the order
        // SIM count, cell, area code, device, subscriber, SIM serial.
        assertEquals("No of SIMs : 2\nCell ID: 34\nLocation Area Code : 12\nDevice ID : dev-1\n"
                + "Subscriber ID IMSI : imsi-1\nSIM Serial No : sim-1\n", text(v, R.id.txtExtraDetails));
    }

    @Test
    public void settingsMenuItemOpensSettings() {
        MainActivity oMainAct = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(oMainAct).clickMenuItem(R.id.action_settings);
        // Clicking the settings menu item must launch the Settings activity.
        assertEquals(Settings.class.getName(), shadowOf(oMainAct).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Also called by AppStart: clicks the fab, then polls until the external-IP text is non-empty
     * and returns it.
     */
    static String pressFab(MainActivity oMainAct) throws InterruptedException {
        TextView otxtExtIP = (TextView) oMainAct.findViewById(R.id.txtExternalIP);
        oMainAct.findViewById(R.id.fab).performClick();
        // Up to 200 rounds of 25 ms, about 5 s in all; each round idles the main looper so a
        // result posted from the lookup can reach the TextView. If nothing arrives, the empty text
        // is returned and the caller's assertion fails.
        for (int i = 0; i < 200 && otxtExtIP.getText().length() == 0; i++) {
            Thread.sleep(25);
            shadowOf(oMainAct.getMainLooper()).idle();
        }
        return otxtExtIP.getText().toString();
    }

    @Test
    public void fabShowsExternalIpFromService() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = ExternalIpServer.start(0);
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ExternalIPServiceURL",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/ip").commit();
            MainActivity oMainAct = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals("External IP: 127.0.0.1", pressFab(oMainAct));
            // The bare address, without the prefix, is also kept on the activity.
            assertEquals("127.0.0.1", oMainAct.getExternalIPAddress());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void fabShowsErrorWhenServiceDoesNotAnswer() throws Exception {
        int iPort;
        // Binding a socket and closing it at once yields a port with nothing listening, so the
        // lookup's connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            iPort = s.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ExternalIPServiceURL",
                "http://127.0.0.1:" + iPort + "/ip").commit();
        String strShown = pressFab(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The shown text doubles as the failure message, so a mismatch prints what the screen
        // held.
        assertTrue(strShown, strShown.startsWith("External IP: ") && strShown.contains("refused"));
    }
}
