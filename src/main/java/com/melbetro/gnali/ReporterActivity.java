/*
 * Shows and edits the settings of one reporter device, identified by the IMEI, MIN and ADMINSEQ
 * extras, by exchanging fixed-layout binary packets with the server through PacketManager and
 * SocketTask. onCreate loads ConfigStore and PacketManager, reads the extras and fills the group
 * spinner from the cached group list. onStart then sends packet 2504, and onPacketReceived copies
 * the reply into the form. Pressing apply runs saveSettings, which validates the form and sends
 * packet 2603; a successful reply sets result code 1. The extras, groupAdapter and groupSpinner
 * are shared by these paths, so onCreate must set them up before any packet goes out.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import common.GroupItem;
import app.attributes.PacketListener;
import app.attributes.PacketManager;

import media.AlimPlayer;

/**
 * Acts as its own click listener and as the PacketListener for both of its SocketTask requests, so
 * every reply arrives in onPacketReceived and is routed there by packet ID.
 */
public class ReporterActivity extends Activity implements View.OnClickListener, PacketListener {
    public Context context=this;
    public ConfigStore config=new ConfigStore(this);
    public PacketManager packetManager=new PacketManager(this);

    /**
     * Filled from the launching intent's extras, with empty strings when absent. minNumber and
     * adminSeq are later parsed as decimal numbers, so every request and the title need them to be
     * numeric.
     */
    private String imei="", minNumber="", adminSeq="";
    private AlimPlayer soundPlayer=null;
    private ImageView startBatteryAlertIcon=null, stopBatteryAlertIcon=null;

    /**
     * Built once in onCreate with the no-group entry at position 0. The 2504 reply selects an
     * entry in it, and saveSettings sends the code of the selected entry.
     */
    private ArrayAdapter groupAdapter=null;
    private Spinner groupSpinner=null;

    /**
     * Sends packet 2504 to ask for the device's current settings. The body holds the IMEI padded
     * to 15 bytes at 50–64, the number as 8 bytes at 65–72 and the admin sequence as 4 bytes at
     * 73–76; bytes 77–126 keep their zero fill.
     */
    public void requestSettings() {
        byte[] data=new byte[127];
        Arrays.fill(data, (byte)0);
        ByteBuffer buffer=ByteBuffer.wrap(data);
        // body follows the 50-byte packet header
        buffer.position(50);
        buffer.put(imei.getBytes());
        // Pads the IMEI to 15 bytes: a 14-byte IMEI gets one zero byte and a 15-byte IMEI gets
        // none.
        for(int i=0; i<15-imei.getBytes().length; i++) buffer.put((byte)0);
        // ByteBuffer writes big-endian by default, so the number and the sequence go out most
        // significant byte first.
        buffer.putLong(Long.parseLong(minNumber));
        buffer.putInt(Integer.parseInt(adminSeq));
        // The header goes into the 50 bytes left free before the body, with total length 127 and
        // packet ID 2504. This activity is passed as the listener, so the reply comes back to
        // onPacketReceived.
        packetManager.makeHeader(config, data, (short)127, (short)2504, (byte)0);
        new SocketTask(this, this, true, config, packetManager, data, config.minNo, false).execute();
    }

    /**
     * Save layout: header 50, IMEI 15, number 8, admin seq 4, nickname 50, five 1-byte fields,
     * group 4, reserved 50, for a total of 186. Each validation failure returns before
     * makeHeader, so an invalid form never sends anything.
     */
    public void saveSettings() {
        byte[] data=new byte[186];
        Arrays.fill(data, (byte)0);
        ByteBuffer buffer=ByteBuffer.wrap(data);
        buffer.position(50);
        buffer.put(imei.getBytes());
        for(int i=0; i<15-imei.getBytes().length; i++) buffer.put((byte)0);
        buffer.putLong(Long.parseLong(minNumber));
        buffer.putInt(Integer.parseInt(adminSeq));
		
        // Single quotes are doubled before encoding, which raises the byte count: "it's" becomes
        // "it''s", 5 bytes instead of 4.
        String nickname=((EditText)findViewById(R.id.edit_nickname)).getText().toString().replace("'","''");
        // A name longer than 50 bytes is cut to its first 50 bytes. The padding loop then runs
        // zero times because 50 minus the length is negative, so the field takes exactly 50 bytes
        // either way; a 3-byte name gets 47 zero bytes.
        if(nickname.getBytes().length<=50) buffer.put(nickname.getBytes());
        else buffer.put(nickname.getBytes(), 0, 50);
        for(int i=0; i<50-nickname.getBytes().length; i++) buffer.put((byte)0);

        // The flag bytes are written before validation finishes, which has no effect when a later
        // check fails because that check returns without sending.
        boolean isUseGps=((ToggleButton)findViewById(R.id.tgg_use_gps)).isChecked();
        if(isUseGps) buffer.put((byte)1); else buffer.put((byte)0);
		
        String inputInterv=((EditText)findViewById(R.id.edit_interv)).getText().toString();
	    if(inputInterv==null || inputInterv.equals("")) {
            Toast.makeText(this, getString(R.string.reporter_alert_interv_input), Toast.LENGTH_SHORT).show();
            return ;
        }
		
        // parseInt runs only on non-empty text. The 1–180 range fits in one unsigned byte: 180 is
        // stored as the bit pattern 0xB4, which Java reads back as -76, so the 2504 handler passes
        // the value through AppUtils.toUnsigned before display.
        int interv=Integer.parseInt(inputInterv);
		if(interv<1 || interv>180) {
            Toast.makeText(this, getString(R.string.reporter_alert_interv_wrong), Toast.LENGTH_SHORT).show();
            return ;
        }
        buffer.put((byte)interv);
		
        boolean isUseBattAlert=((ToggleButton)findViewById(R.id.tgg_use_battalert)).isChecked();
        if(isUseBattAlert) buffer.put((byte)1); else buffer.put((byte)0);
		
        String inputBattLimit=((EditText)findViewById(R.id.edit_battalert_limit)).getText().toString();
	    if(inputBattLimit==null || inputBattLimit.equals("")) {
            Toast.makeText(this, getString(R.string.reporter_alert_batt_input), Toast.LENGTH_SHORT).show();
            return ;
        }
		
        // The battery limit (10–100) and the move distance (1–100) both fit in a signed byte, so
        // their casts keep the value unchanged.
        int battLimit=Integer.parseInt(inputBattLimit);
		if(battLimit<10 || battLimit>100) {
            Toast.makeText(this, getString(R.string.reporter_alert_batt_wrong), Toast.LENGTH_SHORT).show();
            return ;
        }
        buffer.put((byte)battLimit);
		
        String inputMoveDist=((EditText)findViewById(R.id.edit_movedist)).getText().toString();
	    if(inputMoveDist==null || inputMoveDist.equals("")) {
            Toast.makeText(this, getString(R.string.reporter_alert_dist_input), Toast.LENGTH_SHORT).show();
            return ;
        }
		
        int moveDist=Integer.parseInt(inputMoveDist);
		if(moveDist<1 || moveDist>100) {
            Toast.makeText(this, getString(R.string.reporter_alert_dist_wrong), Toast.LENGTH_SHORT).show();
            return ;
        }
        buffer.put((byte)moveDist);
		
        // The spinner always holds at least the no-group entry with code "0", so a selection
        // exists. The selected code must be a decimal number for parseInt.
        GroupItem groupItem=(GroupItem)groupSpinner.getSelectedItem();
        buffer.putInt(Integer.parseInt(groupItem.getCode()));
		
        // Fifty reserved zero bytes move the position from 136 to exactly 186, the length passed
        // to makeHeader.
        for(int i=0; i<50; i++) buffer.put((byte)0);
		
        packetManager.makeHeader(config, data, (short)186, (short)2603, (byte)0);
        // The reply to this packet is handled by the 2603 branch of onPacketReceived.
        new SocketTask(this, this, true, config, packetManager, data, Long.parseLong(minNumber), true).execute();
    }
	
    @Override
    public void onPacketReceived(int resultCode, byte[] response, String msg) {
        if (resultCode < 0) {
            String error = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", resultCode, msg);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            logError(error);
            finish();
            return;
        }
        ByteBuffer header = ByteBuffer.wrap(response);
        short packetID = header.getShort(9);
        byte resultCD = header.get(49);
        // 69: error message, 73: informational message
        if (resultCD==69 || resultCD==73) {
            // A message reply carries a 2-byte code at 50, a 2-byte length at 52 and the text from
            // 54, so a length of 12 reads bytes 54–65.
            short msgCode=header.getShort(50);
            short msgLength=header.getShort(52);
            String message=new String(response, 54, msgLength).trim();
            if(resultCD==69) {
                message+="["+msgCode+"]";
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                logError(message);
                // Only a failed settings load closes the screen, since the form would otherwise
                // stay empty. A failed save leaves the user's input in place so they can try
                // again.
                if(packetID==2504) finish();
            } else if(resultCD==73) {
                AppUtils.showMessage(context, message, true);
            }
            return ;
        }
		
        switch(packetID) {
        case 2504: {
            // A value of 2 at offset 50 means the device is not registered, and the screen closes
            // without filling the form.
            byte resultInfo=header.get(50);
            if(resultInfo==2) {
                Toast.makeText(this, getString(R.string.reporter_alert_apply_noreg), Toast.LENGTH_SHORT).show();
                finish();
                break;
            }
            // Reply fields sit at fixed offsets. The strings are fixed-width and decoded with the
            // platform default charset. The bill text's length comes from the short at 483, so the
            // text spans from 485 to 485 plus that length.
            String payMethod=new String(response, 51, 30);
            String payID=new String(response, 81, 30);
            byte payPeriod=header.get(111);
            byte payDefault=header.get(112);
            String svcPeriod=new String(response, 113, 100).trim();
            int balance=header.getInt(213);
            int charge=header.getInt(217);
            String token=new String(response, 221, 100);
            String phoneId=new String(response, 321, 50);
            byte svcChInfo=header.get(371);
            byte payChInfo=header.get(372);
            String nickname=new String(response, 373, 50).trim();
            byte gpsOnOff=header.get(423);
            byte alertTime=header.get(424);
            byte battAletYN=header.get(425);
            byte battAlertThreshold=header.get(426);
	        byte ledArmOn=header.get(427);
            byte moveAlertDist=header.get(428);
            int groupSeq=header.getInt(429);
            String newsMessage=new String(response, 433, 50);
            short billLength=header.getShort(483);
            String billMessage=new String(response, 485, billLength);

            EditText editNickname=((EditText)findViewById(R.id.edit_nickname));
            editNickname.setText(nickname);

            // ArrayAdapter.getPosition looks the item up with the list's indexOf, so matching this
            // probe, which is built from the sequence alone, depends on GroupItem.equals.
            GroupItem groupItem=new GroupItem(Integer.toString(groupSeq), "");
            groupSpinner.setSelection(groupAdapter.getPosition(groupItem));
            TextView periodWidget=(TextView)findViewById(R.id.txt_svcperiod);
            periodWidget.setText(AppUtils.formatPeriod(svcPeriod));
            if(!svcPeriod.contains(" ~ ")) findViewById(R.id.btn_gopay).setVisibility(View.GONE);

            ToggleButton buttonGPS=(ToggleButton)findViewById(R.id.tgg_use_gps);
            if(gpsOnOff==1) buttonGPS.setChecked(true); else buttonGPS.setChecked(false);
            EditText inputInterv=((EditText)findViewById(R.id.edit_interv));
            String inputIntervValue;
            if(AppUtils.toUnsigned(alertTime)>0) inputIntervValue=Integer.toString(AppUtils.toUnsigned(alertTime)); else inputIntervValue="0";
            inputInterv.setText(inputIntervValue);
		    EditText inputMoveDist=((EditText)findViewById(R.id.edit_movedist));
            String inputMoveDistValue;
            if(AppUtils.toUnsigned(moveAlertDist)>0) inputMoveDistValue=Integer.toString(AppUtils.toUnsigned(moveAlertDist)); else inputMoveDistValue="0";
            inputMoveDist.setText(inputMoveDistValue);
		    ToggleButton buttonBattAlert=(ToggleButton)findViewById(R.id.tgg_use_battalert);
            if(battAletYN==1) buttonBattAlert.setChecked(true); else buttonBattAlert.setChecked(false);
            EditText inputBattAlert=((EditText)findViewById(R.id.edit_battalert_limit));
            // The threshold is shown as a signed byte. saveSettings accepts only 10–100, so values
            // it wrote display unchanged.
            inputBattAlert.setText(Byte.toString(battAlertThreshold));
        }
        break;
        case 2603:
            Toast toast;
            if(header.get(50)==1) {
                // Result code 1 tells the launching activity that the settings were applied; the
                // screen itself stays open.
                setResult(1);
                toast = Toast.makeText(this, getString(R.string.reporter_alert_apply_ok), Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(this, getString(R.string.reporter_alert_apply_fail), Toast.LENGTH_SHORT);
            }
            toast.show();
            break;
        }
    }
	
    public void logError(String message) {
        ((GNaliApplication) context.getApplicationContext()).writeLog("[RPTER]" + message);
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
    @Override
    public void onDestroy() {
        // The player is created only after a successful load in onCreate, so it can still be null
        // here.
        if(soundPlayer!=null) soundPlayer.release();
        super.onDestroy();
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.init();
        super.onCreate(savedInstanceState);
        // Installs the application's crash handler as the default for all threads, replacing any
        // earlier default.
        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);
        // requestWindowFeature must be called before setContentView, so the title bar is removed
        // before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reporter);
		
        // On a load failure the screen closes after the toast, before any extras, listeners or
        // adapter are set up, so onStart sends no request.
        int result=config.loadAll();
        if(result<0) {
            Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
            finish();
            return ;
        }
        result=packetManager.load();
        if(result<0) {
            Toast.makeText(this, getString(R.string.comm_err_packetman_load)+" ERR"+result, Toast.LENGTH_SHORT).show();
            finish();
            return ;
        }
		
        // Missing extras leave the fields at "" or set them to null, and the lines after this
        // block turn null back into "". Any exception while reading the intent is ignored.
        try {
            Intent intent=getIntent();
            if(intent!=null) {
                Bundle bundle=intent.getExtras();
                if(bundle!=null) {
                    imei=bundle.getString("IMEI");
                    minNumber=bundle.getString("MIN");
                    adminSeq=bundle.getString("ADMINSEQ");
                }
            }
        } catch(Exception e) {
        }
        if(imei==null) imei="";
		if(minNumber==null) minNumber="";
		if(adminSeq==null) adminSeq="";
		
        soundPlayer=new AlimPlayer(context);
        findViewById(R.id.ico_back).setOnClickListener(this);
        findViewById(R.id.btn_gopay).setOnClickListener(this);
        startBatteryAlertIcon=(ImageView)findViewById(R.id.btn_play_start_battalert);
        startBatteryAlertIcon.setOnClickListener(this);
        stopBatteryAlertIcon=(ImageView)findViewById(R.id.btn_play_stop_battalert);
        stopBatteryAlertIcon.setOnClickListener(this);
        findViewById(R.id.btn_apply).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);

        // The title needs minNumber to parse as a long, so the MIN extra must be a decimal number.
        String phoneNumberWithLine=String.format("%s %s", AppUtils.formatPhoneNumber(context, config.countryCd, Long.parseLong(minNumber), true), getString(R.string.reporter_txt_title));
        TextView phoneNumberWidget=(TextView)findViewById(R.id.txt_title);
        phoneNumberWidget.setText(phoneNumberWithLine);
		
        ArrayList<GroupItem> data=new ArrayList<>();
        // The no-group entry comes first with code "0", which saveSettings sends when no group is
        // chosen.
        data.add(new GroupItem("0", getString(R.string.reporter_setup_nogroup)));
        // groupList is written by ReporterGroupActivity. split with limit 2 keeps an empty name
        // and any ';' in a name, so "12;" gives {"12", ""} and "12;a;b" gives {"12", "a;b"}.
        // Every line must contain a ';' or items[1] is out of range.
        if(!config.groupList.equals("")) {
            // each line is "seq;name"
            String[] lines=config.groupList.split("\n");
            for(int j=0; j<lines.length; j++) {
                String[] items=lines[j].split(";", 2);
                data.add(new GroupItem(items[0], items[1]));
            }
        }
        groupAdapter=new ArrayAdapter<GroupItem>(this, R.layout.spinner_item_reporter, data);
        groupAdapter.setDropDownViewResource(R.layout.spinner_item_reporter_dropdown);
        groupSpinner=(Spinner)findViewById(R.id.spinn_group);
        groupSpinner.setAdapter(groupAdapter);
    }
	
    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible again, so the form is fetched again
        // and overwritten with server values, discarding unsaved edits.
        requestSettings();
    }
	
    @Override
    public void onClick(View v) {
        // Views are matched by identity against the results of findViewById.
        if (v == findViewById(R.id.ico_back) || v == findViewById(R.id.btn_close)) {
            finish();
        } else if (v == findViewById(R.id.btn_gopay)) {
            AppUtils.openPayment(context, config.payType, config.imei, config.minNo, imei, Long.parseLong(minNumber), config.countryCd, config.svrIp, packetManager.language);
        } else if (v == findViewById(R.id.btn_play_start_battalert)) {
		    String playName;
		    // The Korean language selects the Korean clip; every other language uses the English
		    // one.
		    if(packetManager.language.equals("ko")) playName="audio/batterylow_ko.mp3"; else playName="audio/batterylow_en.mp3";
		    soundPlayer.play(playName, config.alimVolType, (byte)-1, startBatteryAlertIcon, stopBatteryAlertIcon, true);
		} else if (v == findViewById(R.id.btn_play_stop_battalert)) {
		    soundPlayer.stop();
		} else if (v == findViewById(R.id.btn_apply)) {
            saveSettings();
        }
    }
}
