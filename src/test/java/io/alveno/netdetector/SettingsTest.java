/*
 * Opens the Settings activity and checks how it loads, toggles and saves the timer preferences,
 * and how it schedules or cancels the alarm through NDAlarmSchedManager. Preferences are stored as
 * strings such as "true" and "7". save fills the checkbox and the interval field, then presses the
 * fab. The fab either stores the values, schedules and finishes with result code 1, or leaves the
 * screen open on bad input.
 */
package io.alveno.netdetector;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Application app;
    SharedPreferences oshdPref;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        oshdPref = PreferenceManager.getDefaultSharedPreferences(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    Settings open() {
        // Each call builds a new activity, so it reads whatever preferences are stored at that
        // moment.
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    void save(Settings oSettings, boolean bEnabled, String strInterval) {
        ((CheckBox) oSettings.findViewById(R.id.chkNetCheckTimer)).setChecked(bEnabled);
        ((TextView) oSettings.findViewById(R.id.txtInternval)).setText(strInterval);
        // The fab is the save action, so the fields must be filled before it is clicked.
        oSettings.findViewById(R.id.fab).performClick();
    }

    @Test
    public void loadsStoredValuesAndCheckboxTogglesIntervalRow() {
        Settings oSettings = open();
        View layoutShowTime = oSettings.findViewById(R.id.layoutShowTime);
        // With nothing stored, the interval shows 2 and the interval row is hidden because the
        // timer is off.
        assertEquals("2", ((TextView) oSettings.findViewById(R.id.txtInternval)).getText().toString());
        assertEquals(View.INVISIBLE, layoutShowTime.getVisibility());

        oshdPref.edit().putString("IsTimerEnabled", "true").putString("InternetCheckTimerValue", "7").commit();
        oSettings = open();
        assertEquals("7", ((TextView) oSettings.findViewById(R.id.txtInternval)).getText().toString());
        assertEquals(View.VISIBLE, oSettings.findViewById(R.id.layoutShowTime).getVisibility());
        ((CheckBox) oSettings.findViewById(R.id.chkNetCheckTimer)).setChecked(false);
        // Unchecking the box hides the row at once, without saving anything.
        assertEquals(View.INVISIBLE, oSettings.findViewById(R.id.layoutShowTime).getVisibility());
    }

    @Test
    public void savingEnabledSchedulesAlarmStoresValuesAndCloses() {
        Settings oSettings = open();
        save(oSettings, true, "5");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The interval field is in minutes: 5 becomes 5 × 60000 = 300000 ms, repeating as a
        // wake-up alarm on wall-clock time.
        assertEquals(5 * 60000L, alarm.getIntervalMs());
        assertEquals("true", oshdPref.getString("IsTimerEnabled", null));
        assertEquals("5", oshdPref.getString("InternetCheckTimerValue", null));
        assertEquals(1, shadowOf(oSettings).getResultCode());
        assertTrue(oSettings.isFinishing());
    }

    @Test
    public void savingDisabledCancelsAlarmAndCloses() {
        // An alarm is armed first so that its cancellation can be seen.
        NDAlarmSchedManager.getInstance(app).setAlarm(3);
        Settings oSettings = open();
        save(oSettings, false, "3");

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("false", oshdPref.getString("IsTimerEnabled", null));
        assertTrue(oSettings.isFinishing());
    }

    @Test
    public void emptyOrNonNumericIntervalKeepsScreenOpen() {
        Settings oSettings = open();
        // Both an empty and a non-numeric interval are rejected: neither one stores a value,
        // schedules an alarm or closes the screen.
        save(oSettings, true, "");
        save(oSettings, true, "abc");

        assertFalse(oSettings.isFinishing());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(oshdPref.contains("InternetCheckTimerValue"));
    }

    @Test
    public void upNavigatesToParentMainActivity() {
        // Robolectric does not carry out Activity.navigateUpTo, so the handled click and its target are checked.
        Settings oSettings = open();
        // clickMenuItem returns true only if the activity handled the click.
        assertTrue(shadowOf(oSettings).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), oSettings.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
