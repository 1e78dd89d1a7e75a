package io.alveno.netdetector;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Edits the periodic internet-check timer. Values live as strings in the default SharedPreferences
 * under "IsTimerEnabled" and "InternetCheckTimerValue", mirrored into NDService.bgIsTimerEnabled
 * and NDService.igInterval.
 */
public class Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);  // Adding toolbar to the toolbar view

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                Snackbar.make(view, "Saving ...", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                try
                {
                    if(onSaveTimerSetting(view) == true)
                    {
                        Intent intentResult = new Intent(); // EXTRA things can be send back through intent

                        // Result code 1 with an empty intent tells the caller the settings were
                        // saved. onSaveTimerSetting always returns true, so only an exception
                        // keeps this screen open.
                        setResult(1, intentResult);
                        finish();
                    }

                }
                catch(Exception ex)
                {
                    // Reached e.g. when the interval text is empty or not a number. The enabled
                    // flag is already updated by then, but the alarm and stored values are not.
                    ex.printStackTrace();
                    Snackbar.make(view, "Not saved: the interval must be a number of minutes", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }

            }
        });

        // Display back button on toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final CheckBox ochkEnableTimer = (CheckBox)findViewById(R.id.chkNetCheckTimer);

        ochkEnableTimer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
            {
                // Make Layout Show time be shown only on checking the check box
                LinearLayout oLinLayout = (LinearLayout)findViewById(R.id.layoutShowTime);

                // INVISIBLE keeps the layout's space, so the screen does not shift when toggled.
                if(isChecked == true)
                    oLinLayout.setVisibility(View.VISIBLE);
                else
                    oLinLayout.setVisibility(View.INVISIBLE);
            }
        });

        // Get the default shared preference values
        EditText oEdInterval = (EditText)findViewById(R.id.txtInternval);

        SharedPreferences oshdPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Get the internval, supply default value, if no value has been set yet (First Run)
        NDService.igInterval = Integer.parseInt(oshdPref.getString("InternetCheckTimerValue", "2"));

        // The flag is stored as text; any value containing "true" counts as enabled.
        NDService.bgIsTimerEnabled = (oshdPref.getString("IsTimerEnabled", "false").contains("true"))?true:false;

        // Set the value of the internal field and check box in UI
        oEdInterval.setText(String.valueOf(NDService.igInterval));
        // The change listener is attached above first, so restoring a stored true also shows the
        // interval row.
        ochkEnableTimer.setChecked(NDService.bgIsTimerEnabled);
    }

    /**
     * Applies the checkbox state: when enabled, parses the interval, schedules the alarm and
     * stores both values; otherwise cancels the alarm. Parse errors propagate to the click
     * handler.
     */
    private boolean onSaveTimerSetting(View view)
    {
        // Set the alarm if the check box is checked
        CheckBox ochkEnableTimer = (CheckBox)findViewById(R.id.chkNetCheckTimer);

        // Also set the global variable to the status of check box
        NDService.bgIsTimerEnabled = ochkEnableTimer.isChecked();

        SharedPreferences oshdPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed = oshdPref.edit();

        if(ochkEnableTimer.isChecked() == true)
        {
            TextView otxtInterval = (TextView)findViewById(R.id.txtInternval);

            // Throws NumberFormatException on empty or non-numeric text, before the alarm or
            // preferences are touched.
            int iInterval = Integer.parseInt(otxtInterval.getText().toString());
            NDService.igInterval = iInterval;

            NDAlarmSchedManager.getInstance(getApplicationContext()).setAlarm(iInterval);

            // Store the settings
            ed.putString("IsTimerEnabled","true");
            // Stores the raw text, so "05" is saved as "05" but shown as 5 on the next load.
            ed.putString("InternetCheckTimerValue",otxtInterval.getText().toString());
            ed.apply();

        }
        else
        {
            NDAlarmSchedManager.getInstance(getApplicationContext()).cancelAlarm();
            ed.putString("IsTimerEnabled", "false");
            ed.apply();
        }

        return true;
    } // onSaveTimerSetting
}
