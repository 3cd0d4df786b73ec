/*
 * Collects a phone number for an account that arrives from a social sign-in, sends it to the
 * server as a fixed-layout binary request with transaction code 2131, and handles the reply.
 * onCreate loads the stored settings and the packet manager, reads the account fields from the
 * launching intent, and sets up a digits-only input, a confirm button that only enables at nine
 * digits, and a double-press back exit. onClick builds the request and passes it to SocketTask.
 * The reply is handled in onPacketReceived, which on success saves the login settings, starts a
 * profile request and moves on to IntroActivity.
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
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.hbb20.CountryCodePicker;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.regex.Pattern;

import app.attributes.PacketManager;
import app.attributes.PacketListener;
import ui.MessageDialog;
import web.ProfileRequestTask;

public class PhoneNumberActivity extends Activity implements View.OnClickListener, PacketListener {
	public Context context = this;
	public ConfigStore settings = new ConfigStore(this);
	public PacketManager packetManager = new PacketManager(this);
	public MessageDialog dialog = null;
	public EditText phoneInput = null;
	
	/**
	 * These account fields are filled from the intent extras SOCIAL, ID, NAME and PHOTOURL in
	 * onCreate. The strings fall back to empty when absent, so later getBytes and equals calls
	 * always have a value.
	 */
	public byte socialType = 0;
	public String userId = "";
	public String userName = "";
	public String photoUrl = "";
	
	/**
	 * The first back key press sets this flag, and the handler message clears it two seconds
	 * later. A second press while it is true finishes the activity.
	 */
	private boolean backPressed = false;
	private Toast exitToast;
    private Handler handler = null;

	@Override
	public void onPacketReceived(int errorCode, byte[] result, String message)
	{
		/*******************************************************************************/
		// [네트워크 이벤트]
		/*******************************************************************************/
		if (errorCode < 0 ) {
			message = String.format(this.getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", errorCode, message);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			logPhoneError(message);
			return;
		}
		/*******************************************************************************/
	    // [결과 유효성 체크]
	    /*******************************************************************************/
		ByteBuffer buffer = ByteBuffer.wrap(result);
		// The transaction code is read at byte 9 and the message flag at byte 49. getShort uses
		// ByteBuffer's default big-endian order.
		short trCode = buffer.getShort(9);
		short msgFlag = buffer.get(49);

		// 'E' : 오류, 'I' : 안내
		if (msgFlag == 69 || msgFlag == 73) {
			// In a flagged reply the code is at bytes 50-51, the text length at 52-53, and the
			// text starts at 54. A length of 10 covers bytes 54 to 63.
			short errCode = buffer.getShort(50);
			short errmsgSize = buffer.getShort(52);
			String errmsg = new String(result, 54, errmsgSize).trim();
			// Errors get a toast with the code in brackets and are logged. Information messages go
			// to a dialog and are not logged. Both stop processing here.
			if (msgFlag == 69) {
				errmsg += "[" + errCode + "]";
				Toast.makeText(context, errmsg, Toast.LENGTH_LONG).show();
				logPhoneError(errmsg);
			}
			else if (msgFlag == 73) {
				AppUtils.showMessage(context, errmsg, false);
			}
			return;
		}
		else if (trCode != 2131) {
			Toast.makeText(this, this.getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
			return;
		}
		/*******************************************************************************/
		// [2131 전화번호 인증 결과]
		/*******************************************************************************/
		String imei = new String(result, 11, 15).trim();
		long minNo = buffer.getLong(26);
		String countryCd = new String(result, 41, 2).trim();

		buffer.get(50);
		short resultCd = buffer.get(51);
		int loginSeq = buffer.getInt(52);

		// Only result code 1 counts as verified. Any other value shows a failure toast and leaves
		// the user on this screen to try again.
		if (resultCd == 1)
		{
			settings.autoLogin = "Y";
			settings.loginId = userId;
			settings.loginSeq = loginSeq;
			settings.imei = imei;
			settings.minNo = minNo;
			settings.countryCd = countryCd;
			settings.social = socialType;

			// Keys and values are parallel arrays matched by index, so a new setting must be
			// appended to both at the same position.
			String[] keys = new String[] {"AUTOLOGIN", "LOGINID", "LOGINSEQ", "IMEI", "MINNO", "COUNTRYCD", "SOCIAL"};
			String[] values = new String[] {settings.autoLogin, settings.loginId, Integer.toString(settings.loginSeq), settings.imei, Long.toString(settings.minNo), settings.countryCd, Byte.toString(settings.social)};
			long updated = settings.upsertRows(keys, values);

			// If no row was written, the activity stays open and the profile request and the
			// screen change are skipped.
			if (updated <= 0)
			{
				Toast.makeText(context, this.getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
				return;
			}
			
			ProfileRequestTask task = new ProfileRequestTask(this, null, AppUtils.buildBaseUrl(settings.svrIp, "") + "/profile/profile.html");
			// The profile action is download when the social sign-in supplied a photo URL, and
			// create when the URL is empty.
			task.addParam("act", !photoUrl.equals("") ? "download" : "create");
			task.addParam("cust_seq", Integer.toString(settings.loginSeq));
			task.addParam("photo_url", photoUrl);
			task.start();

			startActivity(new Intent(PhoneNumberActivity.this, IntroActivity.class));
			overridePendingTransition(android.R.anim.fade_in, 0);
			finish();
		}
		else
		{
			Toast.makeText(this, this.getString(R.string.phonenumber_alert_fail), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void logPhoneError(String message) {
		((GNaliApplication)context.getApplicationContext()).writeLog("[PHONE]" + message);
	}
	
	@Override
	public void onClick(View v)
	{
		// The clicked view is compared with the btn_ok view, so any other view routed here does
		// nothing.
		if (v == findViewById(R.id.btn_ok))
		{
			String minNo = phoneInput.getText().toString().trim();
			String validationMessage = AppUtils.checkPhoneNumber(minNo, this);
			// An empty validation message means the number passed. Any other text is shown, and
			// focus returns to the input.
			if (!validationMessage.equals(""))
			{
				Toast.makeText(this, validationMessage, Toast.LENGTH_SHORT).show();
				phoneInput.requestFocus();
				return;
			}
			
			// The number is reformatted with the picker's calling code before Long.parseLong
			// below, which throws if the formatted text is not purely digits.
			minNo = AppUtils.formatMinNo(minNo, ((CountryCodePicker)findViewById(R.id.ccp)).getSelectedCountryCode());
			
			/*******************************************************************************/
			// [2131 전화번호 인증 요청]
			/*******************************************************************************/
	        // 사용전문길이 생성
	        int PacketSize = 426;
	        // The first 50 bytes are left for the header filled by makeHeader. The body starts at
	        // byte 50 with SENDTYPE, then CALLNO at 51-54, login ID at 55-104, an empty login RID
	        // at 105-154, the phone number at 155-162 and the country code from 163. After that
	        // come customer ID, customer RID, social type, name, model, OS and install key. All
	        // unused bytes stay zero up to 426.
	        byte[] packet = new byte[PacketSize];
	        
	        // 빈 공백 채우기
	        Arrays.fill(packet, (byte)0x00);
	        
	        // 사용전문 구성
	        ByteBuffer buffer = ByteBuffer.wrap(packet);
	        buffer.position(50);
	        
		    buffer.put((byte)1);                                                           	// SENDTYPE
		  	buffer.putInt(0);                                                              	// CALLNO    
		  	
		  	// VLOGINID : CHAR(50)
			if (userId.getBytes().length <= 50) {
		  		buffer.put(userId.getBytes());
		  	}
		  	else {
		  		buffer.put(userId.getBytes(), 0, 50);
		  	}
		  	for (int i = 0; i < 50 - userId.getBytes().length; i++) { 
		  		buffer.put((byte)0);
		  	} 

		  	// VLOGINRID : CHAR(50)
		  	for (int i = 0; i < 50; i++) { 
		  		buffer.put((byte)0);
		  	} 

		  	buffer.putLong(Long.parseLong(minNo));
		  	// The picker's two-letter region code is sent in lowercase, with "00" used when it is
		  	// empty, so this field is normally 2 bytes.
		  	String cc = ((CountryCodePicker)findViewById(R.id.ccp)).getSelectedCountryNameCode().toLowerCase();
		  	if (cc == null || cc.equals("")) {
		  		cc = "00";
		  	}
		  	buffer.put(cc.getBytes());
  	
		  	// VCUSTID : CHAR(50)
			if (userId.getBytes().length <= 50) {
		  		buffer.put(userId.getBytes());
		  	}
		  	else {
		  		buffer.put(userId.getBytes(), 0, 50);
		  	}
		  	for (int i = 0; i < 50 - userId.getBytes().length; i++) { 
		  		buffer.put((byte)0);
		  	} 
		  	
		  	// VCUSTRID : CHAR(50)
		  	for (int i = 0; i < 50; i++) { 
		  		buffer.put((byte)0);
		  	} 
		  	
		  	buffer.put(socialType);
		  	
		  	// VREALNAME : CHAR(50)
		  	String realName = userName.replace("'", "''");
			if (realName.getBytes().length <= 50) buffer.put(realName.getBytes());
			else buffer.put(realName.getBytes(), 0, 50);
			for (int i = 0; i < 50 - realName.getBytes().length; i++) { 
				buffer.put((byte)0);
			} 
	
		  	// VMODEL : CHAR(30)
			buffer.put(settings.model.getBytes());
			for (int i = 0; i < 30 - settings.model.getBytes().length; i++) { 
				buffer.put((byte)0);
			} 
			
			// VOS : CHAR(30)
			String os = Build.VERSION.RELEASE;
			buffer.put(os.getBytes());
			for (int i = 0; i < 30 - os.getBytes().length; i++) { 
				buffer.put((byte)0);
			} 
			
			// INSTKEY
	        buffer.putLong(settings.instKey);
            
	        // The message number 2131 here must match the one checked in onPacketReceived.
	        packetManager.makeHeader(settings, packet, (short)PacketSize, (short)2131, (byte)0);
	        // SocketTask gets the completed packet with its header. The reply carrying code 2131
	        // is handled in onPacketReceived.
	        new SocketTask(this, this, true, settings, packetManager, packet, settings.minNo, true).execute();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{ 
	    super.onConfigurationChanged(newConfig); 
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// AppUtils.init runs before super.onCreate. The crash handler becomes the process-wide
    	// default for every thread that has no handler of its own.
    	AppUtils.init();
    	super.onCreate(savedInstanceState);
    	Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);
    	requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_phonenumber);

    	/*/////////////////////////////////////////////////////////////////////////////
    	 *
    	 * 설정파일
    	 */
       	int loaded = settings.loadAll();
       	if (loaded < 0) {
       		Toast.makeText(this, this.getString(R.string.comm_err_config_load) + " ERR" + loaded, Toast.LENGTH_SHORT).show();
       		return;
       	}

    	/*/////////////////////////////////////////////////////////////////////////////
    	 * 
    	 * 통신계
    	 */
       	int result = packetManager.load();
       	if (result < 0) {
       		Toast.makeText(this, this.getString(R.string.comm_err_packetman_load) + " ERR" + result, Toast.LENGTH_SHORT).show();
       		return;
       	}
       	
    	/*/////////////////////////////////////////////////////////////////////////////
    	 * 
    	 * 번호인증화면
    	 *
    	 */
        try {
            // If the intent or bundle is missing, or reading the extras throws, the defaults stay
            // in place. The null checks below cover keys missing from a bundle that does exist.
            Intent intent = getIntent();
            if(intent != null) {
                Bundle bundle = intent.getExtras();
                if(bundle != null) {
                	socialType = bundle.getByte("SOCIAL");
                	userId = bundle.getString("ID");
                	userName = bundle.getString("NAME");
                	photoUrl = bundle.getString("PHOTOURL");
                }
            }
        }
        catch (Exception ex) {
        }
        
        if (userId == null)
        	userId = "";
        if (userName == null)
        	userName = "";
        if (photoUrl == null)
        	photoUrl = "";
        
    	// 이벤트 처리
        handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Only message 0, posted from onKeyDown, clears the back-press flag.
				if (msg.what == 0) {
					backPressed = false;
				}
				return true;
			}
    	});
        
        InputFilter filterDigits = new InputFilter() {
        	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
        		// The whole inserted chunk is rejected if any character is not a digit, so pasting
        		// "010-1234" adds nothing. Deletions still work, because replacing the removed
        		// text with an empty string gives the same result.
        		if (!Pattern.compile("^[0-9]+$").matcher(source).matches()) { 
        			return ""; 
        		} 
        		return null; 
        	} 
        };
        
        TextWatcher textWatcher = new TextWatcher() {
			 @Override
			 public void afterTextChanged(Editable s) { }
			
			 @Override
			 public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			 @Override
			 public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	String phone = phoneInput.getText().toString();
		    	int phoneLen = phone.length();
		    	// The confirm button is enabled and recoloured at 9 or more characters and
		    	// disabled below that, so 9 digits is the shortest number that can be submitted.
		    	if (phoneLen >= 9) {
		            ((Button)findViewById(R.id.btn_ok)).setBackgroundColor(Color.parseColor("#0166AF"));
		            ((Button)findViewById(R.id.btn_ok)).setEnabled(true);
		    	} else {
		            ((Button)findViewById(R.id.btn_ok)).setBackgroundColor(Color.parseColor("#C6C7C9"));
		            ((Button)findViewById(R.id.btn_ok)).setEnabled(false);
		    	}
			 }
        };

        phoneInput = (EditText)findViewById(R.id.edit_min);
        phoneInput.setFilters(new InputFilter[] { filterDigits });
        phoneInput.addTextChangedListener(textWatcher);
		findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// The first back press shows the hint and returns without calling super, so the
    		// activity stays open, and a delayed message resets the flag after 2000 ms. A second
    		// press inside that window cancels the hint and finishes.
    		if (backPressed == false) {
    			exitToast = Toast.makeText(this, this.getString(R.string.comm_msg_press_back_again), Toast.LENGTH_SHORT);
    			exitToast.show();
    			backPressed = true;
    			if (handler != null)
    				handler.sendEmptyMessageDelayed(0, 2000);
    			return false;
    		}
    		
    		exitToast.cancel();
    		finish();
    	}
		return super.onKeyDown(keyCode, event);
	}
}
