/*
 * Shows a narrow dialog-style screen for naming a reporter group. It is in add mode when no group
 * sequence arrives in the intent and in modify mode otherwise. onCreate loads the config and
 * packet manager, and submit then checks the name and builds a 113-byte request with command 2930
 * that SocketTask sends. onPacketReceived reads the reply, and on success it hands RELOAD_YN back
 * to the caller and closes. groupSeq picks the action byte and is also sent as the group code.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.attributes.PacketListener;
import app.attributes.PacketManager;

public class ReporterGroupAddActivity extends Activity implements OnClickListener, PacketListener {

    public Context context = this;
    public ConfigStore config = new ConfigStore(this);
    public PacketManager packetManager = new PacketManager(this);
    /**
     * Dim level applied behind the window once onCreate sets FLAG_DIM_BEHIND.
     */
    private float dimAmount = 0.2f;
    /**
     * Fraction of the shorter screen side used as the window width.
     */
    private float widthRatio = 0.9f;
    private float heightRatio = 0.3f;

    /**
     * Zero means add mode: getInt yields 0 when GROUP_SEQ is absent, and submit then sends action
     * 2 instead of 3.
     */
    public int groupSeq = 0;
    public String groupName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.init();

        super.onCreate(savedInstanceState);


        GNaliApplication application = (GNaliApplication)getApplicationContext();
        // Routes uncaught exceptions from any thread to the application's crash handler.
        Thread.setDefaultUncaughtExceptionHandler(application.crashHandler);

        // Must come before setContentView, since Android rejects window feature requests after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_reportergroupadd);

        int screen_width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        int screen_height = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        // Uses the shorter side so the width is the same in either orientation; on a 1080x2340
        // screen the window becomes 1080 * 0.9 = 972 pixels wide.
        screen_width = (screen_width > screen_height) ? screen_height : screen_width;

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = (int)(screen_width * widthRatio);
        params.dimAmount = dimAmount;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Any failure while reading the extras is ignored, which leaves the add-mode defaults in
        // place.
        try {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    groupSeq  = extras.getInt("GROUP_SEQ");
                    groupName = extras.getString("GROUP_NAME");
                }
            }
        } catch (Exception e) {
        }

        // getString returns null when GROUP_NAME is missing, so an empty string is put back to
        // keep the name usable.
        if (groupName == null) {
            groupName = "";
        }

        // On either load failure onCreate returns before the OK listener is attached, so the
        // button does nothing.
        if (config.loadAll() < 0) {
            Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
            return;
        }

        int retInt = packetManager.load();
        if (retInt < 0) {
            Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + retInt, Toast.LENGTH_SHORT).show();
            return;
        }

        // Modify mode fills in the current name and relabels the OK button.
        if (groupSeq > 0) {
            ((EditText) findViewById(R.id.edit_name)).setText(groupName);
            ((TextView) findViewById(R.id.btn_ok)).setText(getString(R.string.reportergroupadd_btn_mod));
        }

        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        if (v == findViewById(R.id.btn_ok)) {
            submit();
        }
    }

    @Override
    public void onPacketReceived(final int errNo, final byte[] packet, final String socketMsg) {

        // A negative errNo is a transport failure; the message shows the code and the socket text
        // and is also written to the log.
        if (errNo < 0) {
            String msg = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", errNo, socketMsg);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            log(msg);
            return;
        }

        // The body starts at 50, after the header that makeHeader fills; the command sits at 9 and
        // a flag byte at 49, read big-endian by ByteBuffer's default order.
        ByteBuffer buff = ByteBuffer.wrap(packet);
        short cmd = buff.getShort(9);
        byte subFlag = buff.get(49);

        // Error replies carry a short code at 50, a message length at 52 and the message text from
        // 54; one flag value shows a toast and logs it, while the other opens a message dialog.
        if (subFlag == 69 || subFlag == 73) {
            // 에러 패킷

            short err = buff.getShort(50);
            short err_msg_len = buff.getShort(52);
            String err_msg = new String(packet, 54, err_msg_len).trim();

            if (subFlag == 69) {
                String msg = err_msg + "[" + err + "]";
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                log(msg);
            } else if (subFlag == 73) {
                AppUtils.showMessage(context, err_msg, false);
            }

            return;
        }

        switch (cmd) {
            case 2930:

                byte action = buff.get(50);
                byte result = buff.get(51);
                int group_seq = buff.getInt(52);
                byte notiGroup = buff.get(56);

                // Only a result byte of 1 counts as success; the caller then gets RELOAD_YN=Y so
                // it can refresh, and this screen closes.
                if (result != 1) {
                    Toast.makeText(this, getString(R.string.reportergroupadd_apply_fail), Toast.LENGTH_LONG).show();
                } else {

                    Intent intent = new Intent();
                    intent.putExtra("RELOAD_YN", "Y");
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }

                break;
            default:
                break;
        }
    }

    public void submit() {
        // This local name hides the field, so the field keeps the name passed in through the
        // intent.
        String groupName = ((EditText)findViewById(R.id.edit_name)).getText().toString().trim();

        if (groupName.equals("")) {
            Toast.makeText(this, getString(R.string.reportergroupadd_alert_input), Toast.LENGTH_SHORT).show();
            return;
        }

        // The limit counts encoded bytes, not characters, because the name fills a fixed 50-byte
        // slot; in UTF-8, 20 three-byte characters make 60 bytes and are rejected.
        if (groupName.getBytes().length > 50) {
            Toast.makeText(this, getString(R.string.reportergroupadd_alert_maxlen), Toast.LENGTH_SHORT).show();
            return;
        }

        if (groupName.contains(";") || groupName.contains("\n")) {
            Toast.makeText(this, getString(R.string.reportergroupadd_alert_escape), Toast.LENGTH_SHORT).show();
            return;
        }

        // Size is the 50-byte header plus action 1, login sequence 4, group code 4, name 50 and a
        // trailing zero int 4: 50+1+4+4+50+4 = 113.
        byte[] packet = new byte[113];
        Arrays.fill(packet, (byte) 0);

        ByteBuffer buff = ByteBuffer.wrap(packet);

        // Writing starts after the 50-byte header, which makeHeader fills once the body is in
        // place.
        buff.position(50);

        byte action = 0;
        if (groupSeq == 0) {
            action = 2;
        } else {
            action = 3;
        }

        buff.put(action);                       // 2: 추가, 3: 수정
        buff.putInt(config.loginSeq);           // 로그인 사용자 시퀀스
        buff.putInt(groupSeq);                  // 그룹 코드

        buff.put(groupName.getBytes());
        // Pads the name to exactly 50 bytes; the length check above keeps the pad count from going
        // negative.
        for(int i=0; i<(50 - groupName.getBytes().length); i++) {
            buff.put((byte)0x00);
        }

        buff.putInt(0);

        // The header records the total length 113 and command 2930; the activity is passed to
        // SocketTask and, as a PacketListener, has the reply read in onPacketReceived.
        packetManager.makeHeader(config, packet, (short)packet.length, (short) 2930, (byte)0);
        SocketTask task = new SocketTask(this, this, true, config, packetManager, packet, config.minNo, true);
        task.execute();
    }

    /**
     * Tags each line with [GRPADD] in the shared application log.
     */
    public void log(String log) {
        ((GNaliApplication)context.getApplicationContext()).writeLog("[GRPADD]" + log);
    }
}
