/*
 * Shows a target's history records in a table, fetched from a server one page at a time. onCreate
 * loads the config and packet manager, reads the target's IMEI, number and nickname from the
 * launching intent, fills two date spinners with the days from three months back through today,
 * and sends a first request. requestHistory packs the chosen dates, the checked radio filter and
 * the time of the last shown record into a request buffer and sends it through SocketTask, whose
 * reply comes back to onPacketReceived. The fields lastRecordTime, loadedCount and replaceList
 * carry paging state from a request to its reply.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import app.attributes.PacketListener;
import app.attributes.PacketManager;

public class AlimHisActivity extends Activity implements View.OnClickListener, PacketListener {
    public Context context = this;
    public ConfigStore config = new ConfigStore(this);
    public PacketManager packetManager = new PacketManager(this);

    private String imei = "";
    /**
     * Sent as a long in every request and, when positive, formatted as a phone number for the
     * title.
     */
    private long targetTime = 0;
    private String nickname = "";

    private ArrayAdapter adapter = null;
    private Spinner startDateSpinner = null;
    private Spinner endDateSpinner = null;
    private RadioGroup radioGroup = null;
    /**
     * Time field of the last record parsed; sent with the next request so the server resumes after
     * it, and 0 on a fresh search.
     */
    private int lastRecordTime = 0;
    /**
     * Rows already shown, used to continue the row numbering across pages.
     */
    private int loadedCount = 0;
    /**
     * When true, the next data reply clears the table before adding rows.
     */
    private boolean replaceList = true;

    /**
     * A negative result is a transport failure, reported with its code and message; packets under
     * 54 bytes lack the status and size fields read at offsets 50 and 52.
     */
    @Override public void onPacketReceived(int result, byte[] byteRcv, String msg) {
        String txt;
        if(result < 0) {
            txt = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", result, msg);
            Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
            logMessage(txt); return;
        }
        if(byteRcv == null || byteRcv.length < 54) {
            Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show(); return; }
        // ByteBuffer reads big-endian by default, so the command code at offset 9 and the reply
        // type at 49 are read high byte first.
        ByteBuffer bbuf = ByteBuffer.wrap(byteRcv);
        short cmdCode = bbuf.getShort(9);
        byte replyType = bbuf.get(49);
        // error ('E') and info ('I') packets carry a status and a message
        if(replyType == (byte)0x45 || replyType == (byte)0x49) {
            short status = bbuf.getShort(50); short size = bbuf.getShort(52);
            // The size check keeps the String constructor inside the array; error replies are
            // toasted and logged with their status, info replies go to AppUtils.showMessage.
            if(size < 0 || size > byteRcv.length - 54) {
                Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show(); return; }
            String pushMsg = new String(byteRcv, 54, size).trim();
            if(replyType == (byte)0x45) { txt = pushMsg+"["+status+"]";
                Toast.makeText(context, txt, Toast.LENGTH_LONG).show();
                logMessage(txt);
            } else {
                AppUtils.showMessage(context, pushMsg, false); }
            return; }
        // Data replies need at least 56 bytes because the record count is the unsigned byte at
        // offset 55, so one reply holds 0 to 255 records.
        if(cmdCode != (short)0x0d48 || byteRcv.length < 56) {
            Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show(); return; }
        int cnt = AppUtils.toUnsigned(byteRcv[55]);
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableLayout tableLayout = (TableLayout)findViewById(R.id.bodycontainer);
        // Only a fresh search clears the table; a reply to a "more" request appends below the
        // existing rows.
        if(replaceList) { tableLayout.removeAllViewsInLayout(); }
        // The no-result text appears only on a fresh search, so an empty follow-up page leaves the
        // shown list as it is.
        if (replaceList && cnt == 0) {
            TextView noResText = new TextView(this);
            noResText.setText("\n" + getString(R.string.alimhis_txt_result) + "\n\n\n\n");
            noResText.setTextSize(16);
            noResText.setTextColor(Color.parseColor("#606060"));
            noResText.setTypeface(Typeface.DEFAULT_BOLD);
            noResText.setGravity(Gravity.CENTER);
            tableLayout.addView(noResText);
        }
        // each record: number(4), time(4), type(1), message length(1), message
        int bodyStart = 56; String pushMsg = "";
        int len;
        for(int i=0; i<cnt; i++) { int hisType;
            // Parsing stops when fewer than the 10 record header bytes remain or when the message
            // length would run past the end of the packet.
            if(bodyStart + 10 > byteRcv.length) { break; }
            len = AppUtils.toUnsigned(byteRcv[bodyStart+9]);
            if(len < 0 || len > byteRcv.length - bodyStart - 10) { break; }
            // Overwritten for each record, so after the loop it holds the last parsed record's
            // time, the resume point for the next page.
            lastRecordTime = bbuf.getInt(bodyStart+4);
            hisType = AppUtils.toUnsigned(byteRcv[bodyStart+8]);
            pushMsg = len > 0 ? new String(byteRcv, bodyStart+10, len).trim() : "";
            if(pushMsg == null) { pushMsg = ""; }
            TableRow trData = (TableRow)inflater.inflate(R.layout.activity_alim_his_data, null);
            // Numbering continues from earlier pages, e.g. with loadedCount 100 the first new row
            // reads "101.".
            String no = String.format("%d.", loadedCount+i+1);
            TextView txtLin = (TextView)trData.findViewById(R.id.txt_no);
            // Type 2 records get a blue number, a darker message colour and the arrive icon; other
            // types keep the layout defaults.
            if(hisType == 2) txtLin.setTextColor(Color.parseColor("#2C8AFF"));
            txtLin.setText(no);
            String readTm = AppUtils.timeToString(lastRecordTime);
            // Characters 4 to 12 of the timeToString result are shown as month/day hour:minute.
            String readDt = String.format("%s/%s %s:%s", readTm.substring(4,6), readTm.substring(6,8), readTm.substring(8,10), readTm.substring(10,12));
            // When the message has at least three colon-separated parts, only the third is shown,
            // e.g. "a:b:c:d" shows "c"; otherwise the whole message follows the time.
            String[] msgParts = pushMsg.split(":");
            pushMsg = readDt + getString(R.string.alimhis_txt_minutes) + (msgParts.length > 2 ? msgParts[2] : pushMsg);
            TextView txtMsg = (TextView)trData.findViewById(R.id.txt_msg);
            if(hisType == 2) { txtMsg.setTextColor(Color.parseColor("#414141")); }
            txtMsg.setText(pushMsg+"\n");

            if(hisType == 2) { ImageView imgType = (ImageView)trData.findViewById(R.id.alim_his_type);
                imgType.setImageResource(R.drawable.alim_his_arrive); }
            tableLayout.addView(trData, new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Advance past the 10-byte record header plus its message.
            len = len + 10;
            bodyStart += len;
        }
        // The "more" link appears only when this page held 100 or more records.
        findViewById(R.id.alim_his_txt_more).setVisibility(cnt>=100?View.VISIBLE:View.GONE);
        loadedCount += cnt;
    }

    /**
     * The body starts at offset 50, after the header written by makeHeader: login sequence (4
     * bytes), IMEI padded to 15 bytes, targetTime (8), start and end dates (8 each), filter byte,
     * and lastRecordTime (4), ending at offset 97 with the remaining bytes left zero by the fill.
     */
    public void requestHistory() { ByteBuffer bbuf; byte[] buf; short bufLen;
        buf = new byte[bufLen = (short)102];
        Arrays.fill(buf, (byte)0x00); bbuf = ByteBuffer.wrap(buf); bbuf.position(50);
        bbuf.putInt(config.loginSeq);
        // Pads the IMEI with zeros up to 15 bytes.
        bbuf.put(imei.getBytes()); for (int i=0; i<15-imei.getBytes().length; i++) { bbuf.put((byte)0); }
        bbuf.putLong(targetTime);
        // A "yyyy-MM-dd" item without its dashes gives 8 ASCII digits.
        bbuf.put(((String)startDateSpinner.getSelectedItem()).replace("-","").getBytes());
        bbuf.put(((String)endDateSpinner.getSelectedItem()).replace("-","").getBytes());
        RadioButton radioButton = findViewById(radioGroup.getCheckedRadioButtonId());
        // Filter codes are 1 for leave, 2 for arrive and 3 for all, with 0 if no known button is
        // checked.
        if(radioButton.getId() == R.id.radio_leave) { bbuf.put((byte)0x01);
        } else if(radioButton.getId() == R.id.radio_arrive) { bbuf.put((byte)0x02);
        } else if(radioButton.getId() == R.id.radio_all) { bbuf.put((byte)0x03);
        } else { bbuf.put((byte)0x00); }
        bbuf.putInt(lastRecordTime);
        // same command code that onPacketReceived expects in the reply
        packetManager.makeHeader(config, buf, bufLen, (short)0x0d48, (byte)0x00);
        // This activity is passed as the listener, so the reply arrives in onPacketReceived.
        new SocketTask(this, this, true, config, packetManager, buf, config.minNo, false).execute();
    }

    public void logMessage(String msg) {
        GNaliApplication application = (GNaliApplication)context.getApplicationContext(); application.writeLog("[ALIMH]" + msg);
    }

    @Override public void onClick(View view) {
        // Views are matched by identity against the views found by id.
        if (view == findViewById(R.id.ico_back)) {
            finish();
        } else if (view == findViewById(R.id.alim_his_search)) {
            // A search resets paging so its reply replaces the table and numbering restarts at 1.
            loadedCount = 0; lastRecordTime = 0; replaceList = true;
            requestHistory();
        } else if (view == findViewById(R.id.alim_his_txt_more)) {
            // "More" keeps lastRecordTime and loadedCount so the server continues after the last
            // shown record.
            replaceList = false;
            requestHistory();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); }
    @Override protected void onCreate(Bundle savedInstanceState) { AppUtils.init();
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication)getApplicationContext()).crashHandler);
        requestWindowFeature(Window.FEATURE_NO_TITLE); setContentView(R.layout.activity_alim_his);
        // Config and packet manager must load before any request; on failure onCreate returns
        // before wiring listeners or requesting.
        int ret = config.loadAll();
        if(ret < 0) { Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show(); return; }
        ret = packetManager.load();
        if(ret < 0) {
            Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + ret, Toast.LENGTH_SHORT).show(); return;
        }
        try { Intent intent = getIntent();
            if(intent != null) { Bundle bundle = intent.getExtras();
                // Missing extras leave the defaults and any exception while reading them is
                // ignored; null strings are then replaced by empty ones.
                if(bundle != null) { imei = bundle.getString("TGT_IMEI"); targetTime = bundle.getLong("TGT_MIN"); nickname = bundle.getString("TGT_NICKNAME"); } } } catch(Exception e) { }
        if(imei == null) imei = ""; if(nickname == null) nickname = "";
        String title;
        if(targetTime > 0) {
            // The nickname is used when set, otherwise targetTime formatted as a phone number.
            title = "["+(nickname.equals("")?AppUtils.formatPhoneNumber(context,config.countryCd, targetTime, true):nickname)+"] "+getString(R.string.alimhis_txt_title);
        } else { title = getString(R.string.alimhis_txt_title); }
        ((TextView)findViewById(R.id.txt_title)).setText(title);
        Calendar cal = Calendar.getInstance(); Calendar cal2 = Calendar.getInstance();
        int nowY, nowM, nowD; int calY, calM, calD;
        nowY = cal.get(Calendar.YEAR); nowM = cal.get(Calendar.MONTH)+1; nowD = cal.get(Calendar.DATE);
        // The list starts three months back plus one day and steps daily until it reaches today,
        // capped at 100 entries.
        ArrayList<String> dates = new ArrayList<String>(); cal2.add(Calendar.MONTH, -3); cal2.add(Calendar.DATE, 1);
        for(byte j=0; j<100; j++) {
            calY = cal2.get(Calendar.YEAR); calM = cal2.get(Calendar.MONTH)+1; calD = cal2.get(Calendar.DATE);
            dates.add(String.format("%04d-%02d-%02d", calY, calM, calD));
            if(calY == nowY && calM == nowM && calD == nowD) { break; }
            cal2.add(Calendar.DATE, 1); }
        adapter = new ArrayAdapter(this, R.layout.spinner_item, dates);
        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        startDateSpinner = (Spinner)findViewById(R.id.spinn_date_start); startDateSpinner.setPrompt(getString(R.string.alimhis_date_start)); startDateSpinner.setAdapter(adapter);
        endDateSpinner = (Spinner)findViewById(R.id.spinn_date_end); endDateSpinner.setPrompt(getString(R.string.alimhis_date_end)); endDateSpinner.setAdapter(adapter);
        String yyyymmdd = String.format("%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE));
        // Both spinners select today; if today is not in the list they stay on the first item.
        for(int i=0; i<adapter.getCount(); i++) { if(((String)adapter.getItem(i)).equals(yyyymmdd)) {
                startDateSpinner.setSelection(i); endDateSpinner.setSelection(i); break; } }
        radioGroup = (RadioGroup)findViewById(R.id.radio_group_alim);
        findViewById(R.id.ico_back).setOnClickListener(this); findViewById(R.id.alim_his_search).setOnClickListener(this); findViewById(R.id.alim_his_txt_more).setOnClickListener(this);
        // The first request covers today only, with whichever radio button the layout checks.
        requestHistory();
    }

    @Override public void onDestroy() { super.onDestroy(); }
}
