/*
 * Lets a user withdraw an account after entering an ID, a password unless the login is social, and
 * a reason, then confirming in a dialog. onClick checks the fields and opens the confirmation, and
 * its retire button calls retire. retire builds a variable-length request with command 2301 and
 * sends it through SocketTask. onPacketReceived shows the result text, and when the withdrawn ID
 * is the logged-in one it sets RETIRE_YN for the caller without closing the screen. config
 * supplies the login ID, member sequence and social type used throughout.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.attributes.PacketListener;
import app.attributes.PacketManager;
import ui.MessageDialog;

public class RetireActivity extends Activity implements OnClickListener, PacketListener {

	public Context context = this;
	public ConfigStore config = new ConfigStore(this);
    public PacketManager packetManager = new PacketManager(this);
    /**
     * Kept as a field so the button handlers created in onClick can dismiss it.
     */
    public MessageDialog retireDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();

		super.onCreate(savedInstanceState);


		GNaliApplication application = (GNaliApplication)getApplicationContext();
		// Routes uncaught exceptions from any thread to the application's crash handler.
		Thread.setDefaultUncaughtExceptionHandler(application.crashHandler);

		// Must come before setContentView, since window features cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_retire);

		// If either load fails, onCreate returns before any click listener is set, so the back and
		// retire buttons do nothing.
		if (config.loadAll() < 0) {
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		}

        int retInt = packetManager.load();
        if (retInt < 0) {
            Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + retInt, Toast.LENGTH_SHORT).show();
            return;
        }

        // A social type of 1 or more locks the ID to the logged-in one, greys the field and hides
        // the password; 0 requires a password, and a negative value takes neither branch.
        if (config.social >= 1) {
            ((EditText) findViewById(R.id.edit_id)).setText(config.loginId);
            ((EditText) findViewById(R.id.edit_id)).setEnabled(false);
            ((EditText) findViewById(R.id.edit_id)).setBackgroundColor(Color.parseColor("#E4E4E4"));
            ((EditText) findViewById(R.id.edit_pw)).setVisibility(View.GONE);
        }

		findViewById(R.id.ico_back).setOnClickListener(this);
        findViewById(R.id.retire_btn_retire).setOnClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
        // Buttons are matched by identity against the views found in the layout.
        if (v == findViewById(R.id.ico_back)) {
            finish();

        } else if (v == findViewById(R.id.retire_btn_retire)) {
            String id = ((EditText)findViewById(R.id.edit_id)).getText().toString().trim();
            // validateId returns an empty string when the ID is acceptable and an error text
            // otherwise.
            String validMsg = AppUtils.validateId(id, this);

            if (!validMsg.equals("")) {
                // 유효성 검사 실패
                Toast.makeText(this, validMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            // 비밀번호 필드
            if (config.social == 0) {
                String pw = ((EditText) findViewById(R.id.edit_pw)).getText().toString().trim();

                if (pw.equals("")) {
                    Toast.makeText(this, getString(R.string.comm_alert_pw_input), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // 탈퇴 사유 필드
            String problem = ((EditText)findViewById(R.id.edit_problem)).getText().toString().trim();
            if (problem.equals("")) {
                Toast.makeText(this, getString(R.string.retire_alert_cause_input), Toast.LENGTH_SHORT).show();
                return;
            }

            // 확인창 표시
            retireDialog = new MessageDialog(this);
            retireDialog.setTitle(getString(R.string.retire_diag_title));
            retireDialog.setMessage(String.format(getString(R.string.retire_diag_content), id));
            retireDialog.setNegativeButton(getString(R.string.retire_diag_cancel), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    retireDialog.dismiss();
                }
            });
            retireDialog.setPositiveButton(getString(R.string.retire_diag_retire), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    retireDialog.dismiss();
                    retire();
                }
            });
            retireDialog.show();
        }
	}

    @Override
    public void onPacketReceived(final int errNo, final byte[] packet, final String socketMsg) {

        // A negative errNo is a transport failure; its code and socket text are shown and logged.
        if (errNo < 0) {
            String msg = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", errNo, socketMsg);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            log(msg);
            return;
        }

        ByteBuffer buff = ByteBuffer.wrap(packet);
        short cmd     = buff.getShort(9);
        byte subFlag  = buff.get(49);

        // Error replies hold a short code at 50, a message length at 52 and the text from 54; one
        // flag value shows a toast and logs it, while the other opens a message dialog.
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
            case 2301:

                // The result byte at 50 picks the message: 1 is success with the ID filled in, 2
                // and 3 have their own texts, and any other value leaves the result text
                // unchanged.
                byte result = buff.get(50);
                String id = ((EditText)findViewById(R.id.edit_id)).getText().toString().trim();

                if (result == 1) {
                    ((TextView)findViewById(R.id.retire_txt_result)).setText(AppUtils.fromHtml(String.format(getString(R.string.retire_txt_result1), id)));

                    // The result is only set here, not delivered: the screen stays open to show
                    // the text, and the caller receives RETIRE_YN once it finishes.
                    if (config.loginId.equals(id)) {
                        // 로그인된 본인 아이디를 탈퇴한 경우
                        Intent intent = new Intent();
                        intent.putExtra("RETIRE_YN", "Y");
                        setResult(RESULT_CANCELED, intent);
                    }

                } else if (result == 2) {
                    ((TextView)findViewById(R.id.retire_txt_result)).setText(AppUtils.fromHtml(getString(R.string.retire_txt_result2)));
                } else if (result == 3) {
                    ((TextView)findViewById(R.id.retire_txt_result)).setText(AppUtils.fromHtml(getString(R.string.retire_txt_result3)));
                }

                break;
        }
    }

    public void retire() {
        String id = ((EditText)findViewById(R.id.edit_id)).getText().toString().trim();
        String pw = ((EditText)findViewById(R.id.edit_pw)).getText().toString().trim();
        String problem = ((EditText)findViewById(R.id.edit_problem)).getText().toString().trim();

        // For social logins the disabled field is bypassed and config's login ID is sent.
        if (config.social >= 1) {
            id = config.loginId;
        }

        // The fixed part is 50 header, ID 50, password 50, member sequence 4, social type 1, token
        // 50 and reason length 2, for 207 bytes; a 12-byte reason gives a 219-byte packet.
        short problemLen = (short)problem.getBytes().length;
        short packetLen = (short)(207 + problemLen);
        byte[] packet = new byte[packetLen];
        Arrays.fill(packet, (byte) 0);

        ByteBuffer buff = ByteBuffer.wrap(packet);

        buff.position(50);

        // IDs longer than 50 bytes are cut to 50, and shorter ones are zero-padded below; the pad
        // loop does nothing when its count is negative, so this slot is always 50 bytes.
        if (id.getBytes().length <= 50) {
            buff.put(id.getBytes());
        } else {
            buff.put(id.getBytes(), 0, 50);
        }
        for(int i=0; i<(50 - id.getBytes().length); i++) {
            buff.put((byte)0x00);
        }

        // For social logins the hidden password field is still read, and an empty value becomes 50
        // zero bytes.
        if (pw.getBytes().length <= 50) {
            buff.put(pw.getBytes());
        } else {
            buff.put(pw.getBytes(), 0, 50);
        }
        for(int i=0; i<(50 - pw.getBytes().length); i++) {
            buff.put((byte)0x00);
        }

        buff.putInt(config.loginSeq);           // 로그인 사용자 회원 시퀀스
        buff.put(config.social);                // 소셜타입

        // The token slot is sent as 50 zero bytes.
        byte[] token = new byte[50];
        Arrays.fill(token, (byte) 0);
        buff.put(token);

        // The reason has variable length: its byte count comes first, and its bytes fill the rest
        // of the packet.
        buff.putShort(problemLen);
        buff.put(problem.getBytes());

        // The header records the computed total length and command 2301, and the reply comes back
        // to onPacketReceived.
        packetManager.makeHeader(config, packet, (short)packet.length, (short) 2301, (byte)0);
        new SocketTask(this, this, true, config, packetManager, packet, config.minNo, true).execute();
    }

    /**
     * Tags each line with [RETIR] in the shared application log.
     */
    public void log(String log) {
        ((GNaliApplication)context.getApplicationContext()).writeLog("[RETIR]" + log);
    }
}
