package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.lang.Thread.UncaughtExceptionHandler;
import java.nio.ByteBuffer;
import java.util.Arrays;

import app.attributes.PacketListener;
import app.attributes.PacketManager;
import ui.MessageDialog;

/**
 * Login popup. It sends transaction 2003, stores the account fields on success and sets a
 * RELOAD_YN result for the caller.
 */
public class LoginPopActivity extends Activity implements OnClickListener, PacketListener
{
	// base instance(listener) variables
	public Context context = this;
	public ConfigStore config = new ConfigStore(this);
	public PacketManager packet = new PacketManager(this);
	public MessageDialog dialog = null;
	
	/**
	 * autoLoginChk becomes the first body byte. The login button passes 1; confirming device
	 * re-registration passes 3.
	 */
	public void requestLogin(byte autoLoginChk)
	{
		String strLoginId = "";
		String strLoginPw = "";
		
		strLoginId = ((EditText) findViewById(R.id.edit_id)).getText().toString();
		if (!AppUtils.isValidLoginId(strLoginId, this)) return;
		
		strLoginPw = ((EditText) findViewById(R.id.edit_pw)).getText().toString();
		if (!AppUtils.isValidLoginPw(strLoginPw, this)) return;
		
		// make packet to request
		byte[] packetP = new byte[126];
		Arrays.fill(packetP, (byte)0);
		ByteBuffer packetB = ByteBuffer.wrap(packetP);

		// append data : header
		packetB.position(50);
		
		// append data : body
		packetB.put(autoLoginChk);	// request type

		// +20 : Login ID
		if (strLoginId.getBytes().length <= 20)
			packetB.put(strLoginId.getBytes());
		else
			packetB.put(strLoginId.getBytes(), 0, 20);
		// Zero padding fills the field to 20 bytes. When the encoded ID reaches 20 bytes or more,
		// the loop runs zero times. getBytes counts bytes, not characters.
		for(int i=0; i< 20 - strLoginId.getBytes().length; i++)
			packetB.put((byte) 0);

		// +50 : Login Pw
		if (strLoginPw.getBytes().length <= 50)
			packetB.put(strLoginPw.getBytes());
		else
			packetB.put(strLoginPw.getBytes(), 0, 50);
		for(int i=0; i< 50 - strLoginPw.getBytes().length; i++)
			packetB.put((byte) 0);

		// +1 : AutoLogin flag
		Boolean autoLoginType = ((CheckBox) findViewById(R.id.checkbox_autologin)).isChecked();
		// When unchecked, no flag byte is written and the reserved int starts one byte earlier.
		// The buffer is zero-filled and the int is 0, so the bytes sent match a flag of 0.
		if(autoLoginType) {
			packetB.put( (byte) 1);	// AutoLogin true
		}

		// +4 : reserved
		packetB.putInt(0);	// non-use
		
		// send the request
		packet.makeHeader(config, packetP, (short) packetP.length, (short) 2003, (byte)0);
		new SocketTask(this, this, true, config, packet, packetP, config.minNo, true).execute();
	}
	
	public void logPop(String message)
	{
		((GNaliApplication) context.getApplicationContext()).writeLog(
			"[LGPOP]" + message);
	}
	
	@Override
	public void onPacketReceived(int packetCode, byte[] packetP, String readableText)
	{
		// A negative code is a communication failure. All of them are shown and logged; -2 and -6
		// are not sent as error reports.
		if (packetCode < 0)
		{
			String commErrMsg = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", packetCode, readableText);
			Toast.makeText(this, commErrMsg, Toast.LENGTH_LONG).show();
			logPop(commErrMsg);
		
			if (packetCode != -2
				&& packetCode != -6)
			{
				AppUtils.log(this,
						"[W][LoginPopActivity]" + commErrMsg, "");
			}
			
			return;
		}
		
		ByteBuffer packetB = ByteBuffer.wrap(packetP);

		// read transaction code, error result
		short vtTxCode = packetB.getShort(9);
		byte vtErrcmd = packetB.get(49);

		// case of a result error command
		if (vtErrcmd == 69 || vtErrcmd == 73)
		{
			// get an error code, error messages size
			short vtErrCode = packetB.getShort(50);
			short vtErrTextLen = packetB.getShort(52);
			
			// get an error message
			int vtErrTextAvail = Math.max(0, Math.min(vtErrTextLen, packetP.length - 54));
			String vtErrText = new String(packetP, 54, vtErrTextAvail).trim();
			
			if (vtErrcmd == 69)
			{
				vtErrText += ("[" + vtErrCode + "]");
				
				Toast.makeText(context, vtErrText, Toast.LENGTH_LONG).show();
				logPop(vtErrText);
				AppUtils.log(context, "[E][LoginPop]" + vtErrText, "");
				
				return;
			}
			else
			// notice message (73)
			{
				AppUtils.showMessage(context, vtErrText, false);

				return;
			}
		}
		
		// This check comes after the error path so short error replies are still shown. 114 bytes
		// covers the fixed fields through the group-list size at 112.
		if (vtTxCode != 2003 || packetP.length < 114)
		{
			Toast.makeText(this, getString(R.string.comm_err_packet),
				Toast.LENGTH_SHORT).show();
			return;
	    }
		
		// read processed result
		byte vtLoginRa = packetB.get(50);
		int vtLoginSeq = packetB.getInt(51);
		String vtLoginEmail = new String(packetP, 55, 50).trim();
		byte vtSirenUseFlag = packetB.get(105);
		packetB.getInt(106);	// unused field
		byte vtDeviceRegChk = packetB.get(110);
		byte vtUsedRegId = packetB.get(111);
		short vtGlistMsize = packetB.getShort(112);
		
		int vtReadIdx = 114;
		String vtGalias = "";
		StringBuilder vtAllgroupsBuilder = new StringBuilder();
		// Each group record is 58 bytes: a 4-byte seq, a 50-byte alias and an unused int. The loop
		// stops before a record would overrun the reply; two groups end at 114+116 = 230. The
		// count byte is signed, so a negative count reads none.
		for (int vtG = 0; vtG < vtUsedRegId && vtReadIdx + 58 <= packetP.length; vtG += 1)
		{
			// read group sequence
            int vtElist_GroupSeq = packetB.getInt(vtReadIdx);
			
            // read group alias name
			vtGalias = new String(packetP, vtReadIdx + 4, 50).trim();

            packetB.getInt(vtReadIdx + 54);	// unused field
            
			if (vtGalias == null)
				vtGalias = "";

			// Entries are joined by newlines, giving GROUPLIST text such as
			// "seq;alias\nseq;alias".
			if (!vtAllgroupsBuilder.toString().equals(""))
				vtAllgroupsBuilder.append('\n');

	        vtAllgroupsBuilder.append(vtElist_GroupSeq)
	        	.append(';')
	        	.append(vtGalias);
	        
            vtReadIdx += 58;
		}
		
		// Skipped when the declared size is zero or exceeds the remaining bytes.
		if (vtGlistMsize > 0 && vtGlistMsize <= packetP.length - vtReadIdx)
		{
			// group property data is read but not used
			new String(packetP, vtReadIdx, vtGlistMsize);
		}
		
		if (vtLoginEmail == null)
			vtLoginEmail = "";
		
		// processed status
		if (vtLoginRa == 1)
		//	success
		{
			// application status variable
			((GNaliApplication) getApplicationContext()).isLoggedIn = true;
			
			// save configuration
			config.loginId = ((EditText) findViewById(R.id.edit_id)).getText().toString();
			
			// id save and auto-login setting
			if (((CheckBox) findViewById(R.id.checkbox_idsave)).isChecked())
				config.idSave = "Y";
			else
				config.idSave = "N";
			
			if (((CheckBox) findViewById(R.id.checkbox_autologin)).isChecked())
				config.autoLogin = "Y";
			else
				config.autoLogin = "N";
			
			config.loginSeq = vtLoginSeq;
			config.loginEmail = vtLoginEmail;
			if (vtSirenUseFlag == 0)
				config.useSiren = "N";
			else
				config.useSiren = "Y";
			config.groupList = vtAllgroupsBuilder.toString();
			
			// If this save fails, the popup stays open and no reload result is set, but isLoggedIn
			// is already true.
			long rowCount = config.upsertRows(
				new String[]{ "LOGINID", "IDSAVE", "AUTOLOGIN", "LOGINSEQ", "LOGINEMAIL", "USESIREN", "GROUPLIST" },
				new String[]{ config.loginId, config.idSave, config.autoLogin, Integer.toString(vtLoginSeq), config.loginEmail, config.useSiren, config.groupList });
			
			if (rowCount <= 0)
			{
				Toast.makeText(context,
					getString(R.string.comm_err_config_save),
					Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The result is set before any finish so the caller sees RELOAD_YN = "Y". It is sent
			// as RESULT_CANCELED together with that extra.
			reportReload();
			
			// Device flag 1 asks to re-register. Confirming resends the login with type 3, using
			// the current field contents; declining just closes.
			if(vtDeviceRegChk == 1){
			  
				dialog = new MessageDialog(this);
				dialog.setTitle(getString(R.string.login_diag_device_title));
				dialog.setMessage(String.format(
					getString(R.string.login_diag_device_content), config.loginId));
				dialog.setNegativeButton(getString(R.string.login_diag_no),
					new OnClickListener()
					{
						@Override
						public void onClick(View viewDiag)
						{
							dialog.dismiss();
							finish();
						}
					});
				
				dialog.setPositiveButton(getString(R.string.login_diag_modify),
					new OnClickListener()
					{
						@Override
						public void onClick(View viewDiag)
						{
							dialog.dismiss();
							requestLogin((byte) 3);
						}
					});
				
				dialog.show();
			} else {
				finish();
			}
		}
		else
		// failed result
		{
			dialog = new MessageDialog(this);
			dialog.setTitle(getString(R.string.login_diag_fail_title));
			
			if (vtLoginRa == 2)	{
				dialog.setMessage(getString(R.string.login_diag_fail_content_notexist));
			}
			else if (vtLoginRa == 3)	{
				dialog.setMessage(getString(R.string.login_diag_fail_content_wrongpw));
			}
			else if (vtLoginRa == 4)	{
				dialog.setMessage(getString(R.string.login_diag_fail_content_stopid));
			}
			
			dialog.setPositiveButton(getString(R.string.login_diag_ok),
				new OnClickListener()
				{
					@Override
					public void onClick(View viewDiag)
					{
						dialog.dismiss();
					}
				});
			
			dialog.show();
		}
	}
	
    public void reportReload() {
    	Intent intent = new Intent();
	    intent.putExtra("RELOAD_YN", "Y");
	    setResult(Activity.RESULT_CANCELED, intent);
    }
	
	@Override
	public void onClick(View view)
	{
		if (view==findViewById(R.id.ico_back))
		{
			finish();
		}
		
		else if (view==findViewById(R.id.txt_btn_login))
		{
			requestLogin((byte)1);
		}
		
		else if (view==findViewById(R.id.login_txt_findid))
		{
			Intent intent = new Intent(this, FindIdActivity.class);
			startActivity(intent);
			overridePendingTransition(0,0);
		}
		
		else if (view==findViewById(R.id.login_txt_lostpw))
		{
			Intent intent = new Intent(this, LostPwActivity.class);
			startActivity(intent);
			overridePendingTransition(0,0);
		}
	}
	
	// Called when your activity's configuration changes
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AppUtils.init();
		super.onCreate(savedInstanceState);
		
		// setting default uncaughtException handler
		UncaughtExceptionHandler defaultUEH =
			((GNaliApplication) getApplicationContext()).crashHandler;
		Thread.setDefaultUncaughtExceptionHandler(defaultUEH);
		
		// no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// contents view
		setContentView(R.layout.activity_loginpop);

		// initialize
		String vtOutMessage = "";
		// On a config load or packet init failure, no click listeners are registered and only the
		// toast appears.
		if (config.loadAll() < 0)
		{
			vtOutMessage = (getString(R.string.comm_err_config_load));
		}
		else
		{
			// initialize memory PacketManager
			int vtInitRx = packet.load();
			if (vtInitRx < 0)
			{
				vtOutMessage = getString(R.string.comm_err_packetman_load)
					+ " ERR" + vtInitRx;
			}
			else
			{
				// Chooses the keyboard image from the packet language: "ko" and "ja" have their
				// own images, and anything else uses the English one.
				if (packet.language.equals("ko"))
					((ImageView) findViewById(R.id.login_img_keyboard)).setImageResource(R.drawable.keyboard_ko);
				else if (packet.language.equals("ja"))
					((ImageView) findViewById(R.id.login_img_keyboard)).setImageResource(R.drawable.keyboard_ja);
				else
					((ImageView) findViewById(R.id.login_img_keyboard)).setImageResource(R.drawable.keyboard_en);
				
				// event listener
				findViewById(R.id.ico_back).setOnClickListener(this);
				findViewById(R.id.txt_btn_login).setOnClickListener(this);
				findViewById(R.id.login_txt_findid).setOnClickListener(this);
				findViewById(R.id.login_txt_lostpw).setOnClickListener(this);
				
				// restore the saved login id
				EditText etFormId = (EditText) findViewById(R.id.edit_id);
				CheckBox cbIdSave = (CheckBox) findViewById(R.id.checkbox_idsave);

				if (config.idSave.equals("Y"))	{
					etFormId.setText(config.loginId);
				}
				// The checkbox is cleared only when ID saving is off and a previous login exists
				// (loginSeq > 0); otherwise the layout default stays.
				if (config.idSave.equals("N")
					&& config.loginSeq > 0)
				{
					cbIdSave.setChecked(false);
				}
				
				if(!etFormId.getText().toString().equals("")){
					findViewById(R.id.edit_pw).requestFocus();		// input pw if id is not empty
				}
				
				return;
			}
		}
		// notice error message
		Toast.makeText(this, vtOutMessage, Toast.LENGTH_SHORT).show();
	}

}
