/*
 * Lets the user pick a day within roughly the last three months, an hour window and a position
 * filter, then opens a map screen with those choices. onCreate loads the config store and packet
 * manager, copies the IMEI, MIN and ADMINSEQ extras into fields, and prepares the calendar and two
 * hour spinners. onClick reads these back when OK is pressed, checks the hour window and bundles
 * everything for the map activity. Which map activity starts depends on the last known location,
 * the configured country code and the configured map type.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.timessquare.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.attributes.PacketManager;

public class PeriodActivity extends Activity implements OnClickListener {

    public Context context = this;
    /**
     * Created with this activity during field initialisation; its values are read only after
     * loadAll() succeeds, once in onCreate and again in onClick.
     */
    public ConfigStore config = new ConfigStore(this);
    public PacketManager packetManager = new PacketManager(this);

    // //////////////////////////////////////////////////
    // MAIN

    ScrollView scrollMain = null;
    CalendarPickerView calendarView = null;
    Spinner startSpinner = null;
    Spinner endSpinner = null;

    // //////////////////////////////////////////////////
    // PARAMETERS

    String imei = "";
    /**
     * These start as empty strings so they are never null when written into the map bundle, even
     * if onCreate receives no extras.
     */
    String min = "";
    String adminSeq = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.init();

        super.onCreate(savedInstanceState);

        // Sends uncaught exceptions on every thread to the application's crash handler; the cast
        // requires the application object to be a GNaliApplication.
        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // no action bar

        setContentView(R.layout.activity_period);

        // A negative result ends onCreate here, so none of the views below are set up and the back
        // icon and OK button get no listeners.
        if(config.loadAll() < 0) {
            Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
            return;
        }

        // Failure codes are negative and appear after ERR in the toast, so a return of -2 shows as
        // ERR-2.
        int rtn = packetManager.load();
        if(rtn < 0) {
            Toast.makeText(this, getString(R.string.comm_err_packetman_load)
                    + " ERR" + rtn, Toast.LENGTH_SHORT).show();
            return;
        }

        // Any exception while reading extras is swallowed and the fields keep their empty
        // defaults.
        try {
            Intent intent = getIntent();
            if(intent != null) {
                Bundle bundle = intent.getExtras();
                if(bundle != null) {
                    imei = bundle.getString("IMEI");
                    min = bundle.getString("MIN");
                    adminSeq = bundle.getString("ADMINSEQ");
                }
            }
        } catch (Exception e) {
            //
        }

        // Bundle.getString returns null for absent keys, so missing extras are reset to empty
        // here.
        if(imei == null) imei = "";
        if(min == null) min = "";
        if(adminSeq == null) adminSeq = "";

        String sTitle = getString(R.string.period_txt_title);
        TextView tv_title = (TextView) findViewById(R.id.period_title);
        tv_title.setText(sTitle);

        // The earliest selectable day is today minus three months plus one day.
        Calendar ca_begin = Calendar.getInstance();
        ca_begin.add(Calendar.MONTH, -3);
        ca_begin.add(Calendar.DATE, 1);

        // The picker's maximum date is exclusive, so adding one day makes today the last
        // selectable day.
        Calendar ca_end = Calendar.getInstance();
        ca_end.add(Calendar.DATE, 1); // -- 1day later

        // Preselecting today means getSelectedDate has a value even if the user never taps the
        // calendar.
        Calendar ca_selected = Calendar.getInstance();

        scrollMain = (ScrollView) findViewById(R.id.scrl_main);
        calendarView = (CalendarPickerView) findViewById(R.id.calendar_view);
        calendarView.init(ca_begin.getTime(), ca_end.getTime()).withSelectedDate(ca_selected.getTime());

        // //////////////////////////////////////////////////
        // - start time -

        ArrayAdapter<CharSequence> sta = ArrayAdapter.createFromResource(this, R.array.starttime,
                R.layout.spinner_item);
        sta.setDropDownViewResource(R.layout.spinner_item_dropdown);
        startSpinner = (Spinner) findViewById(R.id.period_spinn_starttime);
        startSpinner.setPrompt(getString(R.string.period_time_start));
        startSpinner.setAdapter(sta);
        // The selection listeners do nothing; onClick reads the spinner positions directly
        // instead.
        startSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        // Position 0 is the first start entry, and onClick uses the position itself as the start
        // hour.
        startSpinner.setSelection(0); // 00

        // //////////////////////////////////////////////////
        // - end time -

        ArrayAdapter<CharSequence> eta = ArrayAdapter.createFromResource(this, R.array.endtime,
                R.layout.spinner_item);
        eta.setDropDownViewResource(R.layout.spinner_item_dropdown);
        endSpinner = (Spinner) findViewById(R.id.period_spinn_endtime);
        endSpinner.setPrompt(getString(R.string.period_time_end));
        endSpinner.setAdapter(eta);
        endSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        // Position 23 is the last entry, and onClick adds one to end positions, so this default
        // means hour 24 and preselects the whole day 0 to 24.
        endSpinner.setSelection(23); // 24

        findViewById(R.id.ico_back).setOnClickListener(this); // close
        findViewById(R.id.btn_period_ok).setOnClickListener(this);
    }

    /**
     * Dispatches by comparing the clicked view with the back icon and the OK button; any other
     * view is ignored.
     */
    @Override
    public void onClick(View v) {

        // //////////////////////////////////////////////////
        // HEADER

        if(v == findViewById(R.id.ico_back)) {
            finish();

            // //////////////////////////////////////////////////
            // FOOTER

        } else if(v == findViewById(R.id.btn_period_ok)) {
            // The selected day becomes an eight-digit yyyyMMdd string for the SELECTDATE extra.
            Date selday = calendarView.getSelectedDate();
            SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd");
            String day = dt.format(selday); // select date

            byte startHour = (byte) ((Spinner) findViewById(R.id.period_spinn_starttime)).getSelectedItemPosition();
            // End positions are shifted by one so the window is half-open. Start position 5 and
            // end position 4 give hours 5 and 5, which the check below rejects with a toast; end
            // position 5 gives the window 5 to 6.
            byte endHour = (byte) (((Spinner) findViewById(R.id.period_spinn_endtime)).getSelectedItemPosition() + 1);
            int posType = 0;

            if(startHour >= endHour) {
                Toast.makeText(this, getString(R.string.period_wrong_time), Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            RadioGroup pgGroup = (RadioGroup) findViewById(R.id.period_radio_group);
            // The checked radio button decides POSTYPE: the gpswifi choice sends 1 and the all
            // choice sends 2, while any other checked button returns without opening a map.
            RadioButton rb = (RadioButton) findViewById(pgGroup.getCheckedRadioButtonId());
            switch(rb.getId()) {
            case R.id.period_radio_gpswifi:
                posType = 1;
                break;
            case R.id.period_radio_all:
                posType = 2;
                break;
            default:
                return;
            }

            // Config is reloaded so the map type and country code reflect the stored values at
            // click time; if loading fails, only a toast is shown.
            int rtn = config.loadAll();
            if(rtn >= 0) {
                Bundle bundle = new Bundle();
                // VMODE is always 3 from this screen and travels with the reporter identity, the
                // chosen day, the hour window and the position type.
                bundle.putInt("VMODE", 3);

                bundle.putString("ADMINSEQ", adminSeq);
                bundle.putString("REPOTERIMEI", imei);
                bundle.putString("REPOTERMIN", min);

                bundle.putString("SELECTDATE", day);
                bundle.putInt("STARTHOUR", startHour);
                bundle.putInt("ENDHOUR", endHour);

                bundle.putInt("POSTYPE", posType);

                Intent intent = null;
                // The Korea branch is taken when the last known location passes the Korea check or
                // the configured country code is kr; a null location leaves only the country-code
                // test.
                Location location = AppUtils.getLastKnownLocation(this);
                // in Korea the configured map is used, elsewhere Google Maps
                if((location != null
                    && AppUtils.isInKorea(location.getLongitude(), location.getLatitude()))
                    || config.countryCd.equals("kr")) {
                    int MAP_TYPE_NAVER = 1;
                    int MAP_TYPE_NAVERDE = 2;
                    int MAP_TYPE_GOOGLE = 3;

                    // Map types 1 and 2 both open NaverMapActivity and 3 opens GoogleMapActivity;
                    // any other value returns without starting anything.
                    if(config.mapType == MAP_TYPE_NAVER || config.mapType == MAP_TYPE_NAVERDE) {
                        intent = new Intent(this, NaverMapActivity.class);
                    } else if(config.mapType == MAP_TYPE_GOOGLE) {
                        intent = new Intent(this, GoogleMapActivity.class);
                    } else {
                        return;
                    }
                } else {
                    // Outside the Korea branch, GoogleMapActivity is always used and
                    // HIDECONTROLBTN is set to true.
                    bundle.putBoolean("HIDECONTROLBTN", true);
                    intent = new Intent(this, GoogleMapActivity.class);
                }

                startActivity(intent.putExtras(bundle));
                overridePendingTransition(0, 0); // no anim
            } else {
                Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
