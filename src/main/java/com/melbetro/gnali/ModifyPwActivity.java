/*
 * Shows and edits the logged-in user's account details: password, phone number and country, name,
 * email and profile image. onCreate loads the settings and packet manager, attaches a field
 * validator to each input, then sends a profile request whose reply, handled in onPacketReceived,
 * fills in name and email, shows the profile image and only then activates the image and modify
 * buttons. Picking an image only stores its path. The modify button first uploads that image when
 * one is pending, and the handler calls submitModify after a successful upload. submitModify
 * builds the change packet, and a successful reply saves the new phone number and country into
 * settings.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hbb20.CountryCodePicker;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import app.attributes.PacketListener;
import app.attributes.PacketManager;
import imaging.DisplayUtil;
import imaging.ImageDownloader;
import web.ProfileRequestTask;

// 회원정보 변경 Activity
public class ModifyPwActivity extends Activity implements OnClickListener, PacketListener {
	
	/**
	 * Refers to the activity itself, so the anonymous listeners below can reach it where `this`
	 * would mean the listener.
	 */
	public Context context = this;
	/**
	 * Usable only after loadAll succeeds in onCreate.
	 */
	public ConfigStore settings = new ConfigStore(this);
	
	/**
	 * load() must succeed in onCreate before makeHeader is used for any packet.
	 */
	public PacketManager packetManager = new PacketManager(this);
	
	/**
	 * Created in onCreate only after both loads succeed; it stays null if onCreate returns early.
	 */
	public Handler handler = null;
	/**
	 * Together with maskBitmap, passed to every makeMaskedBitmap call and to the downloader, so
	 * every profile image is masked at 150dp.
	 */
	public Bitmap alphaBitmap = null;
	public Bitmap maskBitmap = null;
	
	/**
	 * An empty string means no new image is pending; onActivityResult sets it and the handler
	 * clears it after a successful upload.
	 */
	public String profileImagePath = "";
	
	/**
	 * A negative ret means the exchange failed; otherwise the reply is read at fixed big-endian
	 * offsets, with the message code at 9 and a marker byte at 49 that selects either a text
	 * message or a normal reply.
	 */
	@Override
	public void onPacketReceived(int ret, byte[] b, String errMsg)
	{
		short code = 0;
		
		// 통신실패
		if(ret < 0) {
			
			String msg = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", ret, errMsg);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			logModify(msg);
			return;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(b);
		
		code = buffer.getShort(9);
		byte header = buffer.get(49);

		if(header == 0x45 || header == 0x49) // E, I
		{
			short ret_code = buffer.getShort(50);
			
			short len = buffer.getShort(52);
			// Text messages carry a return code at 50, a byte length at 52 and the text from 54,
			// so a length of 5 reads bytes 54 to 58.
			String data = new String(b, 54, len).trim();
			
			if(header == 0x45)
			{
				// Error text gets the return code appended, so code -3 shows as "text[-3]".
				data += "[" + ret_code + "]";
				Toast.makeText(context, data, Toast.LENGTH_LONG).show();
				logModify(data);
			}
			else if(header == 0x49)
				AppUtils.showMessage(context, data, false);
		}
		else
		{
			// Replies with any other code are dropped here.
			if(code != 2161 && code != 2131) return;
			
			if(code == 2161) // 고객 프로파일 이미지
			{
				// String.trim removes the zero padding, since it strips every character up to
				// U+0020 at both ends.
				String cust_name = new String(b, 50, 50).trim();
				String cust_email = new String(b, 100, 50).trim();
				String prf_img = new String(b, 150, 30).trim();
				
				// Canonical paths decide this, so a name such as "../x.jpg" fails the check and
				// the default image is shown.
				if (prf_img.equals("") || !isInsideFolder(getExternalCacheDir().getAbsolutePath() + "/Profiles", prf_img)) {
					ImageView imgProfile = (ImageView)findViewById(R.id.img_profile);
					Bitmap imageBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.profile_default_150dp);
					imgProfile.setImageBitmap(DisplayUtil.makeMaskedBitmap(imageBitmap, alphaBitmap, maskBitmap, DisplayUtil.dpToPx(this, 150)));
				} else {
					String cacheFileName = getExternalCacheDir().getAbsolutePath() + "/Profiles/" + prf_img;
					File f = new File(cacheFileName);

					// On a cache miss a loading image is shown, and the URL, cache path, view and
					// mask are handed to ImageDownloader.
					if (!f.exists()) {
						ImageView imgProfile = (ImageView)findViewById(R.id.img_profile);
						Bitmap imageBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.profile_loading);
						imgProfile.setImageBitmap(DisplayUtil.makeMaskedBitmap(imageBitmap, alphaBitmap, maskBitmap, DisplayUtil.dpToPx(this, 150)));

						// 고객 일련번호 끝 두 자리로 업로드 폴더 구분
						String secName = String.format("%02d", settings.loginSeq);
						// For example, custSeq 12345 gives folder "45" and custSeq 7 gives "07".
						secName = secName.substring(secName.length() - 2, secName.length());

						// Gives base URL + "/profile/uploads/45/" + file name for loginSeq 12345.
						String imageURL = AppUtils.buildBaseUrl(settings.svrIp, "") + "/profile/uploads/" + secName + "/" + prf_img;

						ImageDownloader downloader = new ImageDownloader(context, handler, imageURL, cacheFileName, imgProfile);
						downloader.setMask(alphaBitmap, maskBitmap, DisplayUtil.dpToPx(this, 150));
						downloader.start();
					} else {
						ImageView imgProfile = (ImageView)findViewById(R.id.img_profile);
						// A cached file is decoded directly, with no network request.
						Bitmap imageBitmap = BitmapFactory.decodeFile(cacheFileName);

						imgProfile.setImageBitmap(DisplayUtil.makeMaskedBitmap(imageBitmap, alphaBitmap, maskBitmap, DisplayUtil.dpToPx(this, 150)));
					}
				}

				EditText edit_name = (EditText)findViewById(R.id.edit_name);
				edit_name.setText(cust_name);

				EditText edit_email = (EditText)findViewById(R.id.edit_email);
				edit_email.setText(cust_email);

				// These buttons are activated only once a profile reply arrives, so modify cannot
				// run before name and email are filled in.
				findViewById(R.id.img_profile).setOnClickListener(this);
				findViewById(R.id.txt_btn_modify).setOnClickListener(this);
			}
			else if(code == 2131) // 회원정보변경
			{
				// Offset 51 holds the result, and only the value 1 counts as success.
				byte ac_code = buffer.get(50);
				byte ret_code = buffer.get(51);
				int i_cust = buffer.getInt(52);
				
				TextView txt = (TextView)findViewById(R.id.modifypw_txt_result);
				
				if(ret_code == 1)
				{
					// Stores the values now in the phone field and country picker, formatted the
					// same way submitModify formats them before sending.
					settings.minNo = Long.parseLong(AppUtils.formatMinNo(((EditText)findViewById(R.id.edit_min)).getText().toString().trim(), ((CountryCodePicker)findViewById(R.id.ccp)).getSelectedCountryCode()));
					settings.countryCd = ((CountryCodePicker)findViewById(R.id.ccp)).getSelectedCountryNameCode().toLowerCase();
					
					// A result of zero or less means the save failed, so the error toast replaces
					// the success text.
					if(settings.upsertRows(new String[] {"MINNO", "COUNTRYCD"},
							new String[] {Long.toString(settings.minNo), settings.countryCd}) <= 0)
					{
						
						Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
						return;
					}
					txt.setText(AppUtils.fromHtml(String.format(getString(R.string.modifypw_txt_result1), settings.loginId)));
					Toast.makeText(context, getString(R.string.setup_alert_apply_ok), Toast.LENGTH_SHORT).show();
				}else
				{
					txt.setText(AppUtils.fromHtml(getString(R.string.modifypw_txt_result4)));
				}
			}
		}
	}
	
	/**
	 * Returns true only when the resolved path lies strictly below baseDir; for base /c/Profiles,
	 * "a.jpg" gives true, "../a.jpg" gives false, and an IOException gives false.
	 */
	private static boolean isInsideFolder(String baseDir, String name)
	{
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(baseDir, name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Builds a 104-byte packet with the big-endian loginSeq at offset 50, has makeHeader add the
	 * header for code 2161, and hands the packet to SocketTask with this activity as the
	 * PacketListener.
	 */
	public void requestProfile()
	{
		short len = 104;
		byte[] data = new byte[len];
		Arrays.fill(data, (byte)0);

		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.position(50);
		
		buffer.putInt(settings.loginSeq);
		packetManager.makeHeader(settings, data, len, (short)2161, (byte)0);
		
		new SocketTask(this, this, true, settings, packetManager, data, settings.minNo, false).execute();
	}
	
	public void submitModify()
	{
		// Moving focus away from the current field makes its focus listener run, so its help text
		// is updated before the checks below.
		findViewById(R.id.edit_dummy).requestFocus();
		
		EditText edit = (EditText)findViewById(R.id.edit_pw1);
		String pw1 = edit.getText().toString().trim();
		
		String err = "";
		
		// An empty first password skips both password checks and is sent as 50 zero bytes.
		if(!pw1.equals(""))
		{
			err = AppUtils.checkPassword(pw1, this);
			if(!err.equals("")) { Toast.makeText(this, err, Toast.LENGTH_SHORT).show(); edit.requestFocus(); return; }
			
			edit = (EditText)findViewById(R.id.edit_pw2);
			String pw2 = edit.getText().toString().trim();
			
			if(pw2.equals("")) { Toast.makeText(this, getString(R.string.comm_alert_pw_reinput), Toast.LENGTH_SHORT).show(); edit.requestFocus(); return; }
			if(!pw1.equals(pw2)) { Toast.makeText(this, getString(R.string.comm_alert_pw_nomatch), Toast.LENGTH_SHORT).show(); edit.requestFocus(); return; }
		}
		
		edit = (EditText)findViewById(R.id.edit_min);
		String minno = edit.getText().toString().trim();
		
		err = AppUtils.checkPhoneNumber(minno, this);
		if(!err.equals("")) { Toast.makeText(this, err, Toast.LENGTH_SHORT).show(); edit.requestFocus(); return; }
		
		// The formatted number goes through Long.parseLong below, so it must be digits only.
		minno = AppUtils.formatMinNo(minno, ((CountryCodePicker)findViewById(R.id.ccp)).getSelectedCountryCode());
		
		String name = ((EditText)findViewById(R.id.edit_name)).getText().toString().trim();
		// Single quotes are doubled, so "O'Neil" becomes "O''Neil", and that longer text is what
		// the 50-byte limit counts.
		name = name.replace("'", "''");
		
		edit = (EditText)findViewById(R.id.edit_email);
		String email = edit.getText().toString().trim();
		
		// Email is optional and is checked only when present.
		if(!email.equals(""))
		{
			err = AppUtils.checkEmail(email, this);
			if(!err.equals("")) { Toast.makeText(this, err, Toast.LENGTH_SHORT).show(); edit.requestFocus(); return; }
		}
		
		// Body layout from offset 50: type byte 2 at 50, loginSeq at 51, loginId at 55, password
		// at 105, phone number as a long at 155, country code at 163, then email, an empty field,
		// social, name, model, OS version and instKey.
		byte[] data = new byte[426];
		Arrays.fill(data, (byte)0);
		
		short mscode = 2131;
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.position(50);
		
		buffer.put((byte)2);
		buffer.putInt(settings.loginSeq);
		
		// Each text field is cut to 50 bytes or zero-padded to 50; the padding loop runs no times
		// when the text is longer, so "abc" takes 3 bytes plus 47 zeros.
		if(settings.loginId.getBytes().length <= 50) buffer.put(settings.loginId.getBytes());
		else buffer.put(settings.loginId.getBytes(), 0, 50);
		
		for(int i = 0 ; i < 50 - settings.loginId.getBytes().length ; i++) buffer.put((byte)0x00);
		
		if(pw1.getBytes().length <= 50) buffer.put(pw1.getBytes());
		else buffer.put(pw1.getBytes(), 0, 50);
		
		for(int i = 0 ; i < 50 - pw1.getBytes().length ; i++) buffer.put((byte)0x00);
		buffer.putLong(Long.parseLong(minno));
		
		String countrycd = ((CountryCodePicker)findViewById(R.id.ccp)).getSelectedCountryNameCode().toLowerCase();
		// Falls back to "00" when the picker gives no code, the same value onCreate treats as no
		// saved country.
		if(countrycd == null || countrycd.equals("")) countrycd = "00";
		buffer.put(countrycd.getBytes());
		
		if(email.getBytes().length <= 50) buffer.put(email.getBytes());
		else buffer.put(email.getBytes(), 0, 50);
		
		for(int i = 0 ; i < 50 - email.getBytes().length ; i++) buffer.put((byte)0x00);
		// A 50-byte field is always sent as all zeros.
		for(int i = 0 ; i < 50 ; i++) buffer.put((byte)0x00);
		
		buffer.put(settings.social);
		
		if(name.getBytes().length <= 50) buffer.put(name.getBytes());
		else buffer.put(name.getBytes(), 0, 50);
		
		for(int i = 0 ; i < 50 - name.getBytes().length ; i++) buffer.put((byte)0x00);
		
		// Model and OS version are each padded with zeros to 30 bytes.
		buffer.put(settings.model.getBytes());
		for(int i = 0 ; i < 30 - settings.model.getBytes().length ; i++) buffer.put((byte)0x00);
		
		String osver = Build.VERSION.RELEASE;
		buffer.put(osver.getBytes());
		for(int i = 0 ; i < 30 - osver.getBytes().length ; i++) buffer.put((byte)0x00);
		
		// Written as an 8-byte big-endian long.
		buffer.putLong(settings.instKey);
		
		packetManager.makeHeader(settings, data, (short)426, mscode, (byte)0);
		
		new SocketTask(this, this, true, settings, packetManager, data, settings.minNo, true).execute();
	}
	
	/**
	 * Every entry is prefixed with "[MODPW]" in the application log.
	 */
	public void logModify(String log)
	{
		((GNaliApplication)context.getApplicationContext()).writeLog("[MODPW]" + log);
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		
		// Request code 1 matches the gallery pick started in onClick; a cancelled pick or one with
		// no data is ignored.
		if(reqCode == 1 && resCode == RESULT_OK && data != null && data.getData() != null)
		{
			try {
				Uri img_url = data.getData();
				String imgPath = AppUtils.getPathFromUri(this, img_url);
				
				Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), img_url);
				
				// The bitmap is turned by the orientation read from the file path, so the preview
				// is shown upright.
				int nOrientation = DisplayUtil.getOrientation(imgPath);
				imageBitmap = DisplayUtil.rotate(imageBitmap, nOrientation);
				
				ImageView imgProfile = (ImageView)findViewById(R.id.img_profile);
				imgProfile.setImageBitmap(DisplayUtil.makeMaskedBitmap(imageBitmap, alphaBitmap, maskBitmap, DisplayUtil.dpToPx(this, 150)));
				
				// Only the path is kept; the upload waits until modify is tapped.
				profileImagePath = imgPath;
			}
			catch(Exception e)
			{
				// Any failure keeps the previous preview and path.
				Toast.makeText(this, getString(R.string.modifypw_toast_fail_image), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Compares view identity against each view found by id.
		if(v == findViewById(R.id.ico_back)) {
			finish();
		}
		else if(v == findViewById(R.id.img_profile)) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 1);
		}
		else if(v == findViewById(R.id.txt_btn_modify)) {
			// With a pending image, the upload runs first, and its result reaches the handler as
			// MSG_RESULT; submitModify runs only when that result is 0.
			if(!profileImagePath.equals(""))
			{
				ProfileRequestTask task = new ProfileRequestTask(this, handler, AppUtils.buildBaseUrl(settings.svrIp, "") + "/profile/profile.html");
				task.addParam("act", "upload");
				task.addParam("cust_seq", Integer.toString(settings.loginSeq));
				task.addFile(profileImagePath);
				task.start();
			}
			else
			{
				submitModify();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate.
		AppUtils.init();
		
		super.onCreate(savedInstanceState);
		
		// Installs the application's crash handler as the default for every thread.
		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication)getApplicationContext()).crashHandler);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_modifypw);
		
		// A negative result stops setup, so no listeners are added, handler stays null and no
		// profile is requested.
		int ret = settings.loadAll();

		if(ret < 0) {
			Toast.makeText(this, getString(R.string.comm_err_config_load) + " ERR" + ret, Toast.LENGTH_SHORT).show();
			return;
		}
		
	    ret = packetManager.load();
		
		if(ret < 0) {
			Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + ret, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Built on the thread running onCreate, the UI thread, so upload results are handled there
		// and can touch views.
		handler = new Handler(new Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if(msg.what == ProfileRequestTask.MSG_RESULT) {
					if(msg.arg1 == 0) {
						// Clearing the path first means a later modify tap submits without
						// uploading the same image again.
						profileImagePath = "";
						submitModify();
					}
					else {
						Toast.makeText(context, getString(R.string.setup_alert_upload_fail) + " [ERR:" + msg.arg1 + "]", Toast.LENGTH_SHORT).show();
					}
				}
				return true;
			}
		});

		// Load alpha / mask
		alphaBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.profile_alpha_150dp);
		maskBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.profile_mask_150dp);

		((EditText)findViewById(R.id.edit_pw1)).setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					findViewById(R.id.txt_pw1_help).setVisibility(View.GONE);
					String temp = ((EditText)findViewById(R.id.edit_pw1)).getText().toString();
					if(!temp.equals("")) {
						temp = temp.trim();
						((EditText)findViewById(R.id.edit_pw1)).setText(temp);
						String error = AppUtils.checkPassword(temp, context);
						if(!error.equals("")) {
							findViewById(R.id.txt_pw1_help).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.txt_pw1_help)).setText(error);
						}
					}
				}
			}
		});
		
		((EditText)findViewById(R.id.edit_pw2)).setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					findViewById(R.id.txt_pw2_help).setVisibility(View.GONE);
					// Compares the trimmed confirmation against the first field's current text.
					String pw1 = ((EditText)findViewById(R.id.edit_pw1)).getText().toString();
					String pw2 = ((EditText)findViewById(R.id.edit_pw2)).getText().toString();
					if(!pw2.equals("")) {
						pw2 = pw2.trim();
						((EditText)findViewById(R.id.edit_pw2)).setText(pw2);
						if(!pw1.equals(pw2)) {
							findViewById(R.id.txt_pw2_help).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.txt_pw2_help)).setText(getString(R.string.comm_alert_pw_nomatch));
						}
					}
				}
			}
		});
		
		((EditText)findViewById(R.id.edit_min)).setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					findViewById(R.id.txt_min_help).setVisibility(View.GONE);
					String temp = ((EditText)findViewById(R.id.edit_min)).getText().toString();
					if(!temp.equals("")) {
						temp = temp.trim();
						((EditText)findViewById(R.id.edit_min)).setText(temp);
						String error = AppUtils.checkPhoneNumber(temp, context);
						if(!error.equals("")) {
							findViewById(R.id.txt_min_help).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.txt_min_help)).setText(error);
						}
					}
				}
			}
		});
		((EditText)findViewById(R.id.edit_email)).setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					findViewById(R.id.txt_email_help).setVisibility(View.GONE);
					String temp = ((EditText)findViewById(R.id.edit_email)).getText().toString();
					if(!temp.equals("")) {
						temp = temp.trim();
						((EditText)findViewById(R.id.edit_email)).setText(temp);
						String error = AppUtils.checkEmail(temp, context);
						if(!error.equals("")) {
							findViewById(R.id.txt_email_help).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.txt_email_help)).setText(error);
						}
					}
				}
			}
		});
		
		// The picker is set only for a real saved code, and keeps its own default for an empty
		// code or "00".
		if(!settings.countryCd.equals("") && !settings.countryCd.equals("00"))
			((CountryCodePicker)findViewById(R.id.ccp)).setCountryForNameCode(settings.countryCd);
		
		((EditText)findViewById(R.id.edit_min)).setText(AppUtils.formatPhoneNumber(context, settings.countryCd, settings.minNo, false));

		findViewById(R.id.ico_back).setOnClickListener(this);
		
		// Sent last, since the reply handling uses the handler and mask bitmaps created above.
		requestProfile();
	}
}
