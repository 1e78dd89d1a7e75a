package io.alveno.netdetector;

import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: MainActivity launched in Robolectric, its host, printing what the screen shows.
 * Not a test (surefire leaves it out); run it with the README's start command. The ping target is
 * this machine; -DipUrl=http://127.0.0.1:PORT/ip also presses the fab against that service.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String strIpUrl = System.getProperty("ipUrl");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("InternetCheckPingTarget", "127.0.0.1").putString("ExternalIPServiceURL", strIpUrl).commit();
        MainActivity oMainAct = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The row's ping runs on AsyncTask's serial executor; the row shows its result once it exits.
        CountDownLatch oPingDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(oPingDone::countDown);
        oPingDone.await();
        shadowOf(Looper.getMainLooper()).idle();
        if (strIpUrl != null) {
            MainActivityTest.pressFab(oMainAct);
        }
        System.out.println("== " + ((Toolbar) oMainAct.findViewById(R.id.toolbar)).getTitle() + " ==");
        ListView lst = (ListView) oMainAct.findViewById(R.id.main_lst);
        ListAdapter adapter = lst.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("-- row " + (i + 1));
            print((ViewGroup) adapter.getView(i, null, lst));
        }
        System.out.println("-- " + ((TextView) oMainAct.findViewById(R.id.txtExternalIP)).getText());
    }

    private static void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof ViewGroup) print((ViewGroup) v);
            else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                System.out.println("   " + ((TextView) v).getText().toString().trim().replace("\n", "\n   "));
        }
    }
}
