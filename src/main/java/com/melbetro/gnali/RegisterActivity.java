/*
 * Runs the sign-up form and sends its data to the server. Focus-lost listeners check each field
 * locally, and for the ID and pid fields they also send an availability query. The register button
 * checks every field again and sends one fixed-layout registration packet. Both requests go out
 * through SocketTask and come back to onPacketReceived, which reads a packet ID and a result byte
 * at fixed offsets and then updates a help text or shows a toast. The pidMode field links a query
 * to its reply, and a successful registration starts a ProfileRequestTask and returns the new ID
 * to the caller with result code 1.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hbb20.CountryCodePicker;

import java.nio.ByteBuffer;
import java.util.Arrays;

import ui.MessageDialog;
import app.attributes.PacketListener;
import app.attributes.PacketManager;
import web.ProfileRequestTask;

public class RegisterActivity extends Activity implements OnClickListener, PacketListener {
	/**
	 * Posts message 0 after a first back press. It is created in onCreate and stays null if
	 * onCreate returns early.
	 */
	private Handler			handler;
	/**
	 * True from a first back press until the delayed message 0 clears it, about 2000 ms later.
	 */
	private boolean 		backPending = false;

	public Context			context = this;
	public MessageDialog	dialog = null;
	public ConfigStore		config;
	public PacketManager	packetMan;
	private Toast			toast;

	/**
	 * Chooses which help text a 0x0002 reply updates: false for edit_id, true for edit_pid. The
	 * focus listeners set it just before checkDuplicate, and the reply follows whatever value it
	 * holds when it arrives.
	 */
	private boolean			pidMode = false;

	/**
	 * Builds config and packetMan with this activity. Their contents are loaded later, in
	 * onCreate, through loadAll and load.
	 */
	public RegisterActivity() {
		super();
		this.config = new ConfigStore(this);
		this.packetMan = new PacketManager(this);
	}

	@Override
	public void onPacketReceived(int netState, byte[] data, String errMsg) {
		// A negative netState is a transport failure. The code and errMsg are shown together and
		// also written to the log.
		if (netState<0) {
			String msg = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", netState, errMsg);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			this.logMessage(msg);
			return;
		}

		// 51 bytes is the fewest that cover getShort(9), get(49) and the status byte at offset 50
		// that the 0x0002 branch reads.
		if (data == null || data.length < 51) {
			Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
			return;
		}

		ByteBuffer buffer = ByteBuffer.wrap(data);
		short packetId = buffer.getShort(9);
		byte packetResult = buffer.get(49);

		if (packetResult == 'E' || packetResult == 'I') {
			// Error and info replies need 54 bytes: the code short at 50-51, the length short at
			// 52-53, then the text from 54.
			if (data.length < 54) {
				Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
				return;
			}
			short errorCode = buffer.getShort(50);
			int messageLen = buffer.getShort(52);
			// The declared length is clamped to the bytes actually present. With 60 bytes and a
			// declared length of 100, only 6 bytes are decoded; a negative length gives an empty
			// string.
			if (messageLen < 0)
				messageLen = 0;
			if (messageLen > data.length - 54)
				messageLen = data.length - 54;

			// Decoded with the platform default charset. trim removes every char up to U+0020, so
			// trailing zero bytes are stripped too.
			String messageText = new String(data, 	54,
					messageLen).trim();


			// An error gets its code appended in brackets and is toasted and logged. Info text
			// goes to AppUtils.showMessage instead.
			if (packetResult == 'E') {
				messageText += "[" + Short.toString(errorCode) + "]";
				Toast.makeText(context, messageText, Toast.LENGTH_LONG).show();
				this.logMessage(messageText);
			}
			else if (packetResult == 'I')
				AppUtils.showMessage(context, messageText, false);

			return;
		}


		if (packetId == 0x0002 || packetId == 0x0853) {
			// For 0x0853 this byte at offset 50 is read but not used; that branch takes its
			// outcome from offset 51.
			byte status = buffer.get(50);
			
			if (packetId == 0x0002) {
				// Status 1 shows the ok text in one color, and 2 and 3 show their own texts in the
				// other color. Any other status makes the help text visible but leaves its content
				// unchanged.
				if (!this.pidMode) {
					findViewById(R.id.txt_id_help).setVisibility(View.VISIBLE);

					if (status == 1) {
						((TextView)findViewById(R.id.txt_id_help)).setTextColor(Color.parseColor("#91F5FF"));
						((TextView)findViewById(R.id.txt_id_help)).setText(getString(R.string.register_result_idcheck_ok));
					}
					else if (status == 2) {
						((TextView)findViewById(R.id.txt_id_help)).setTextColor(Color.parseColor("#F56565"));
						((TextView)findViewById(R.id.txt_id_help)).setText(getString(R.string.register_result_idcheck_use));
					}
					else if (status == 3) {
						((TextView)findViewById(R.id.txt_id_help)).setTextColor(Color.parseColor("#F56565"));
						((TextView)findViewById(R.id.txt_id_help)).setText(getString(R.string.register_result_idcheck_notable));
					}
				}
				else {
					// For the pid field the meanings of 1 and 2 are swapped compared with the ID
					// field: 1 gets the not-found text and 2 gets the found text.
					findViewById(R.id.txt_pid_help).setVisibility(View.VISIBLE);

					if (status == 1) {
						((TextView)findViewById(R.id.txt_pid_help)).setTextColor(Color.parseColor("#F56565"));
						((TextView)findViewById(R.id.txt_pid_help)).setText(getString(R.string.register_result_idcheck_notfound));
					}
					else if (status == 2) {
						((TextView)findViewById(R.id.txt_pid_help)).setTextColor(Color.parseColor("#91F5FF"));
						((TextView)findViewById(R.id.txt_pid_help)).setText(getString(R.string.register_result_idcheck_found));
					}
					else if (status == 3) {
						((TextView)findViewById(R.id.txt_pid_help)).setTextColor(Color.parseColor("#F56565"));
						((TextView)findViewById(R.id.txt_pid_help)).setText(getString(R.string.register_result_idcheck_notable));
					}
				}
			}
			else if (packetId == 0x0853) {
				// getInt(52) reads bytes 52 to 55, so this reply needs at least 56 bytes.
				if (data.length < 56) {
					Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
					return;
				}
				String msg = "";
				byte result = buffer.get(51);
				int custSeq = buffer.getInt(52);

				// On result 1, custSeq is sent as cust_seq with act=create to the profile page on
				// config.svrIp, and then a dialog opens. Its OK button returns the trimmed edit_id
				// text as the CREATEID extra with result code 1 and closes the screen.
				if (result == 1) {
					ProfileRequestTask	pTask = new ProfileRequestTask(
							this, null, AppUtils.buildBaseUrl(config.svrIp, "") + "/profile/profile.html" );
					pTask.addParam("act","create");
					pTask.addParam("cust_seq", Integer.toString(custSeq));
					pTask.start();

					this.dialog = new MessageDialog(this);
					this.dialog.setTitle(getString(R.string.register_diag_title));
					this.dialog.setMessage(getString(R.string.register_diag_content));
					this.dialog.setPositiveButton(getString(R.string.register_diag_ok), new OnClickListener() {
						@Override public void onClick(View v) {
							RegisterActivity.this.dialog.dismiss();
							String createId = ((EditText) findViewById(R.id.edit_id)).getText().toString().trim();
							Intent intent = new Intent().putExtra("CREATEID", createId);
							RegisterActivity.this.setResult(1, intent);
							RegisterActivity.this.finish();
						}
					});
					this.dialog.show();
					return;
				}
				else {
					// Results 2, 3 and 4 map to their strings. Any other value toasts an empty
					// string.
					if (result == 2)
						msg = getString(R.string.register_result_idcheck_use);
					else if (result == 3)
						msg = getString(R.string.register_result_idcheck_notable);
					else if (result == 4)
						msg = getString(R.string.register_result_idcheck_notfound2);

					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				}
			}
		}
		else {
			// Any packet ID other than 0x0002 or 0x0853 is reported as a bad packet.
			Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
			return;
		}
	}

	/**
	 * Builds a 150-byte 0x0002 query: bytes 0-49 stay zero before makeHeader gets the buffer, the
	 * ID fills 50-99, and 100-149 stay zero. The answer arrives later in onPacketReceived.
	 */
	public void checkDuplicate(String idInputed) {
		byte[] anbuffer = new byte[150];
		Arrays.fill(anbuffer, (byte) 0);

		ByteBuffer buf = ByteBuffer.wrap(anbuffer);
		buf.position(50);
		
		if (idInputed.getBytes().length <= 50)
			buf.put(idInputed.getBytes());
		else
			buf.put(idInputed.getBytes(), 0, 50);

		// Pads the ID to exactly 50 bytes. For "abc", 3 bytes are written and then 47 zeros. For
		// an ID longer than 50 bytes, 50 minus its length is negative, so the loop runs zero
		// times.
		for (int i=0 ; i < 50 - idInputed.getBytes().length; i++)
			buf.put((byte) 0);
		
		packetMan.makeHeader(config, anbuffer, (short)150, (short)0x0002, (byte)0);
		new SocketTask(this, this, false, config, packetMan, anbuffer, config.minNo, true).execute();
	}

	/**
	 * The cast needs the application object to be a GNaliApplication.
	 */
	public void logMessage(String msg)	{
		String tag = "[REGIS]";
		((GNaliApplication)context.getApplicationContext()).writeLog(tag + msg);
	}

	@Override
	public void onClick(View v) {
		// Checking the box shows edit_pid. Unchecking it clears the text and hides both the field
		// and its help text.
		if (v== this.findViewById(R.id.checkbox_14age))
		{
			if (((CheckBox)this.findViewById(R.id.checkbox_14age)).isChecked())
				this.findViewById(R.id.edit_pid).setVisibility(View.VISIBLE);
			else {
				((EditText) this.findViewById(R.id.edit_pid)).setText("");
				this.findViewById(R.id.edit_pid).setVisibility(View.GONE);
				this.findViewById(R.id.txt_pid_help).setVisibility(View.GONE);
			}
		}
		else if (v==this.findViewById(R.id.txt_btn_register))
		{
			// 실제 가입요청하는 부분
			this.findViewById(R.id.edit_dummy).requestFocus();

			// Checks run in field order. The first failing check toasts its message, focuses that
			// field and returns, so nothing is sent until every check passes.
			String		alertMessage;
			String		id = "";
			String		pw1 = "";
			String		pw2 = "";
			String		min = "";
			String		name = "";
			String		email = "";
			String		pid = "";

			// 아이디 유효성 체크
			EditText anEdit = (EditText) this.findViewById(R.id.edit_id);
			id = anEdit.getText().toString().trim();
			alertMessage = AppUtils.checkId(id, this);
			if (!alertMessage.equals("")) {
				Toast.makeText(this, alertMessage, Toast.LENGTH_SHORT).show();
				anEdit.requestFocus();
				return;
			}


			// 비밀번호 유효성 체크
			anEdit = (EditText) this.findViewById(R.id.edit_pw1);
			pw1 = anEdit.getText().toString().trim();
			
			alertMessage = AppUtils.checkPassword(pw1, this);
			if (!alertMessage.equals("")) {
				Toast.makeText(this, alertMessage, Toast.LENGTH_SHORT).show();
				anEdit.requestFocus();
				return;
			}
			
			// 비밀번호 재입력과 비교
			anEdit = (EditText) this.findViewById(R.id.edit_pw2);
			pw2 = anEdit.getText().toString().trim();
			if (pw2.equals("")) {
				Toast.makeText(this, getString(R.string.comm_alert_pw_reinput), Toast.LENGTH_SHORT).show();
				anEdit.requestFocus();
				return;
			}

			if (!pw1.equals(pw2)) {
				Toast.makeText(this, getString(R.string.comm_alert_pw_nomatch), Toast.LENGTH_SHORT).show();
				anEdit.requestFocus();
				return;
			}
			
			// 전화번호 넣었는지
			anEdit = (EditText) this.findViewById(R.id.edit_min);
			min = anEdit.getText().toString().trim();
			alertMessage = AppUtils.checkPhoneNumber(min, this);
			if (!alertMessage.equals("")) {
				Toast.makeText(this, alertMessage, Toast.LENGTH_SHORT).show();
				anEdit.requestFocus();
				return;
			}
			
			// formatMinNo combines the trimmed number with the picker's calling code. The result
			// is later parsed as a long.
			min = AppUtils.formatMinNo(min, ((CountryCodePicker)this.findViewById(R.id.ccp)).getSelectedCountryCode());
			
			// 이름
			EditText nameEdit = (EditText) this.findViewById(R.id.edit_name);
			// Doubles each single quote. The name gets no other check and may be empty.
			name = nameEdit.getText().toString().trim().replace("'", "''");

			
			// 이메일
			anEdit = (EditText) this.findViewById(R.id.edit_email);
			email = anEdit.getText().toString().trim();
			
			// Email is optional: only a non-empty value is checked.
			if (!email.equals("")) {
				alertMessage = AppUtils.checkEmail(email, this);
				if (!alertMessage.equals("")) {
					Toast.makeText(this, alertMessage, Toast.LENGTH_SHORT).show();
					anEdit.requestFocus();
					return;
				}
			}

			EditText pidTxt = (EditText) this.findViewById(R.id.edit_pid);
			pid = pidTxt.getText().toString().trim();
			// pid is required, and checked with the ID rules, only while the box is ticked.
			// Otherwise the field's text is still sent.
			if (((CheckBox)this.findViewById(R.id.checkbox_14age)).isChecked()) {
				if (pid.equals("")) {
					Toast.makeText(this, getString(R.string.agree_alert_inputpid), Toast.LENGTH_SHORT).show();
					pidTxt.requestFocus();
					return;
				}

				alertMessage = AppUtils.checkId(pid, this);
				if (!alertMessage.equals("")) {
					Toast.makeText(this, alertMessage, Toast.LENGTH_SHORT).show();
					pidTxt.requestFocus();
					return;
				}
			}


			// Big-endian body after a zero 50-byte area that goes to makeHeader: a flag byte 1 at
			// 50, int 0 at 51-54, ID 55-104, password 105-154, phone long 155-162, then the
			// country code, email 50, pid 51, name 50, model 30, OS release 30 and instKey 8. With
			// a two-byte country code the body ends at byte 384, and the last 42 of the 426 bytes
			// stay zero.
			byte[] anbuffer = new byte[426];
			Arrays.fill(anbuffer, (byte) 0);

			ByteBuffer buf = ByteBuffer.wrap(anbuffer);
			buf.position(50);
			buf.put((byte) 1);
			buf.putInt(0);

			if (id.getBytes().length <= 50)
				buf.put(id.getBytes());
			else
				buf.put(id.getBytes(), 0, 50);

			for (int i=0 ; i < 50 - id.getBytes().length; i++)
				buf.put((byte) 0);

			if (pw1.getBytes().length <= 50)
				buf.put(pw1.getBytes());
			else
				buf.put(pw1.getBytes(), 0, 50);

			for (int i=0 ; i <  50 - pw1.getBytes().length ; i++)
				buf.put((byte) 0);

			// The country code gets no padding, so its byte length shifts every later field. The
			// "00" fallback is two bytes.
			buf.putLong(Long.parseLong(min));
			String countrycode = ((CountryCodePicker) this.findViewById(R.id.ccp)).getSelectedCountryNameCode().toLowerCase();
			if (countrycode == null || countrycode.equals("")) countrycode = "00";
			buf.put(countrycode.getBytes());

			if (email.getBytes().length <= 50)
				buf.put(email.getBytes());
			else
				buf.put(email.getBytes(), 0, 50);

			for (int i=0 ; i < 50 - email.getBytes().length; i++)
				buf.put((byte) 0);

			if (pid.getBytes().length <= 50)
				buf.put(pid.getBytes());
			else
				buf.put(pid.getBytes(), 0, 50);

			// always writes at least one zero byte, one more than the field's remaining length
			int pidPad = 0;
			// For a 3-byte pid this gives 3 bytes plus 48 zeros, 51 in all; an empty pid gives 51
			// zeros.
			do {
				buf.put((byte) 0);
			} while (pidPad++ < 50 - pid.getBytes().length);

			if (name.getBytes().length <= 50)
				buf.put(name.getBytes());
			else
				buf.put(name.getBytes(), 0, 50);

			for (int i=0 ; i < 50 - name.getBytes().length; i++)
				buf.put((byte) 0);

			// Model and OS release are padded toward 30 bytes each. The pad loop runs zero times
			// when the text is 30 bytes or longer.
			buf.put(config.model.getBytes());
			for (int i=0 ; i < 30 - config.model.getBytes().length; i++)
				buf.put((byte) 0);

			String lVersion = Build.VERSION.RELEASE;

			buf.put(lVersion.getBytes());
			for (int i=0 ; i < 30 - lVersion.getBytes().length; i++)
				buf.put((byte) 0);

			// instKey, as 8 bytes, is the last field of the body.
			buf.putLong(config.instKey);


			packetMan.makeHeader(config, anbuffer, (short)426, (short)0x0853, (byte)0);
			new SocketTask(this, this, true, config, packetMan, anbuffer, config.minNo, true).execute();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		AppUtils.init();
        super.onCreate(savedInstanceState);

		// Apply Crash Handler
		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication)getApplicationContext()).crashHandler);


        // The window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);

        // If either load fails, onCreate returns before any listener is attached or handler is
        // created. Fields and buttons then do nothing, and a first back press is never cleared.
        int lRet = this.config.loadAll();
		if (lRet < 0) {
			Toast.makeText(this, getString(R.string.comm_err_config_load) + " ERR" + lRet, Toast.LENGTH_SHORT).show();
			return;
		}

		lRet = this.packetMan.load();
		if (lRet < 0) {
			Toast.makeText(this,  getString(R.string.comm_err_packetman_load) + " ERR" + lRet, Toast.LENGTH_SHORT).show();
			return;
		}
		
	
		// Message 0 arrives 2000 ms after a first back press and clears backPending, so the next
		// press starts the count over.
		this.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) 
					backPending = false;				
			}
		};

		((EditText) this.findViewById(R.id.edit_id)).setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				String alertMessage;
				// On losing focus it hides the old help text, writes the trimmed value back, then
				// checks it. A valid ID sets pidMode false and sends the query; an invalid one
				// shows its message in the error color.
				if (!hasFocus)
				{
					findViewById(R.id.txt_id_help).setVisibility(View.GONE);

					EditText anEdit = (EditText) RegisterActivity.this.findViewById(R.id.edit_id);
					String idInputted = anEdit.getText().toString();
					
					if (!idInputted.equals("")) {
						
						idInputted = idInputted.trim();
						((EditText) RegisterActivity.this.findViewById(R.id.edit_id)).setText(idInputted);
						
						alertMessage = AppUtils.checkId(idInputted, RegisterActivity.this.context);
						if (alertMessage.equals(""))
						{
							RegisterActivity.this.pidMode = false;
							checkDuplicate(idInputted);
						}
						else {
							findViewById(R.id.txt_id_help).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.txt_id_help)).setTextColor(Color.parseColor("#F56565"));
							((TextView)findViewById(R.id.txt_id_help)).setText(alertMessage);
						}
					}
				}
			}
		});

		((EditText) this.findViewById(R.id.edit_pw1)).setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String alertMessage;
				// The help text appears only when checkPassword returns a message. An empty field
				// just hides it.
				if (!hasFocus)
				{
					findViewById(R.id.txt_pw1_help).setVisibility(View.GONE);
					EditText anEdit = (EditText) RegisterActivity.this.findViewById(R.id.edit_pw1);
					String pw1 = anEdit.getText().toString();

					if (!pw1.equals("")) {
						
						pw1 = pw1.trim();
						((EditText) RegisterActivity.this.findViewById(R.id.edit_pw1)).setText(pw1);
						
						alertMessage = AppUtils.checkPassword(pw1, RegisterActivity.this.context);
						if (!alertMessage.equals(""))
						{
							findViewById(R.id.txt_pw1_help).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.txt_pw1_help)).setText(alertMessage);
							return;
						}
					}

				}
			}
		});

		((EditText) this.findViewById(R.id.edit_pw2)).setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Compares the untrimmed edit_pw1 text with the trimmed edit_pw2 text. An empty
				// edit_pw2 shows nothing.
				if (!hasFocus)
				{
					findViewById(R.id.txt_pw2_help).setVisibility(View.GONE);
					EditText pw1Edit = (EditText) RegisterActivity.this.findViewById(R.id.edit_pw1);
					String pw1 = pw1Edit.getText().toString();
					
					EditText pw2Edit = (EditText) RegisterActivity.this.findViewById(R.id.edit_pw2);
					String pw2 = pw2Edit.getText().toString();
					
					if (!pw2.equals("")) {
						
						pw2 = pw2.trim();
						((EditText) RegisterActivity.this.findViewById(R.id.edit_pw2)).setText(pw2);
						
						if (!pw1.equals(pw2)) {
							findViewById(R.id.txt_pw2_help).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.txt_pw2_help)).setText(           getString(R.string.comm_alert_pw_nomatch));
							return;
						}
					}
				}
			}
		});		

		((EditText) this.findViewById(R.id.edit_min)).setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String alertMessage;
				if (!hasFocus)
				{
					findViewById(R.id.txt_min_help).setVisibility(View.GONE);
					EditText anEdit = (EditText) RegisterActivity.this.findViewById(R.id.edit_min);
					String inputText =	anEdit.getText().toString();
					
					if (!inputText.equals("")) {
						inputText = inputText.trim();
						((EditText) RegisterActivity.this.findViewById(R.id.edit_min)).setText(inputText);

						alertMessage = AppUtils.checkPhoneNumber(inputText, RegisterActivity.this.context);
						if (!alertMessage.equals(""))
						{
							findViewById(R.id.txt_min_help).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.txt_min_help)).setText(alertMessage);
							return;
						}

					}
				}
			}
		});
		
		((EditText) this.findViewById(R.id.edit_email)).setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				String alertMessage;
				if (!hasFocus)
				{
					findViewById(R.id.txt_email_help).setVisibility(View.GONE);
					EditText anEdit = (EditText) RegisterActivity.this.findViewById(R.id.edit_email);
					String inputText =	anEdit.getText().toString();
					
					if (!inputText.equals("")) {
						inputText = inputText.trim();
						((EditText) RegisterActivity.this.findViewById(R.id.edit_email)).setText(inputText);
						alertMessage = AppUtils.checkEmail(inputText, RegisterActivity.this.context);
						if (!alertMessage.equals(""))
						{
							findViewById(R.id.txt_email_help).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.txt_email_help)).setText(alertMessage);
							return;
						}
					}
				}
			}
		});
		
		((EditText) this.findViewById(R.id.edit_pid)).setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String alertMessage;
				// Works like the ID listener but sets pidMode true, so the 0x0002 reply updates
				// txt_pid_help.
				if (!hasFocus)
				{
					findViewById(R.id.txt_pid_help).setVisibility(View.GONE);
					EditText pidEdit = (EditText) RegisterActivity.this.findViewById(R.id.edit_pid);
					String pid = pidEdit.getText().toString();

					if (!pid.equals("")) {
						pid = pid.trim();
						((EditText) RegisterActivity.this.findViewById(R.id.edit_pid)).setText(pid);


						alertMessage = AppUtils.checkId(pid, RegisterActivity.this.context);
						if (alertMessage.equals(""))
						{
							RegisterActivity.this.pidMode = true;
							checkDuplicate(pid);
						}
						else {
							findViewById(R.id.txt_pid_help).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.txt_pid_help)).setTextColor(Color.parseColor("#F56565"));
							((TextView)findViewById(R.id.txt_pid_help)).setText(alertMessage);
						}
					}
				}
			}
		});


		// 동의함 체크기능 보이기
		if (packetMan.storeType.equals("g") && packetMan.language.equals("ko"))
		{
			// The box is made visible only for storeType "g" with language "ko"; otherwise it
			// keeps its layout visibility. The pid checks at register time need it ticked.
			findViewById(R.id.checkbox_14age).setVisibility(View.VISIBLE);

		}

		// Both views route to onClick, which tells them apart by comparing v with findViewById
		// results.
		findViewById(R.id.checkbox_14age).setOnClickListener(this);
		findViewById(R.id.txt_btn_register).setOnClickListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Closing needs two back presses within about 2000 ms. The first shows a toast and returns
		// false without calling the superclass, so the screen stays. The second cancels that
		// toast, finishes, and still passes the key to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!this.backPending) {
				this.toast = Toast.makeText(this, getString(R.string.comm_msg_press_back_again2), Toast.LENGTH_SHORT);
				this.toast.show();
				this.backPending = true;
				if (this.handler != null)
					this.handler.sendEmptyMessageDelayed(0, 2000);
				return false;
			}
			else {
				this.toast.cancel();
				finish();
			}
		}		
		return super.onKeyDown(keyCode, event);
	}
}
