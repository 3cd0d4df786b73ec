/*
 * Looks up the IDs registered to a phone number and hands the one the user picks back to the
 * calling activity. Tapping the search icon checks the number, builds a 113-byte request with
 * transaction code 2101, and sends it through SocketTask. onPacketReceived parses the reply into
 * radio-button rows or shows an error message. Picking a row, tapping the close icon, or pressing
 * back calls putResult and then finish, returning the chosen ID together with the editIndex taken
 * from the launching intent.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.attributes.PacketListener;
import app.attributes.PacketManager;

public class InputIdActivity extends Activity implements View.OnClickListener, PacketListener {

	public Context activityContext   = this;
	public ConfigStore config        = new ConfigStore(this);
	public PacketManager helper	  = new PacketManager(this);
	/**
	 * Stays -1 if no extras arrive; getInt gives 0 when extras exist but EDITIDX is missing.
	 */
	public int	    editIndex         = -1;

	public String  inputId           = "";

	/**
	 * The activity result code is always RESULT_CANCELED, so a selection is signalled only by the
	 * RESULTCODE extra: 1 with EDITIDX and INPUTID when an ID was picked, otherwise 0, 0 and "".
	 */
	public void putResult() {
		Intent intent = new Intent();
		String inputIdRes = "";
		int    resultCode = 0;
		int    resultEditIndex = 0;

		if (!inputId.equals("")) {
			resultCode = 1;
			resultEditIndex = editIndex;
			inputIdRes = inputId;
		} else {
			resultCode = 0;
			resultEditIndex = 0;
			inputIdRes = "";
		}

		intent.putExtra("RESULTCODE", resultCode);
		intent.putExtra("EDITIDX", resultEditIndex);
		intent.putExtra("INPUTID", inputIdRes);
		setResult(Activity.RESULT_CANCELED, intent);
	}

    @Override
    public void onPacketReceived(int errCode, byte[] response, String errMsg) {

		String toastMsg = "";
		String logMsg   = "";

		if (errCode < 0) {

			toastMsg = String.format("통신오류가 발생하였습니다. 잠시후에 다시 시도하세요.\n[ERR(%d) %s]", errCode, errMsg);

			Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
			logMessage(toastMsg);

			// Codes -2 and -6 are still toasted and written to the local log, but are not passed
			// to AppUtils.log.
			if (errCode != -2 && errCode != -6) {
				AppUtils.log(this, "[W][InputIdActivity]" + toastMsg, "");
			}

		} else {

			// 응답정보
			ByteBuffer buffer = ByteBuffer.wrap(response);

			// ByteBuffer reads big-endian. The short transaction code is at offset 9, the result
			// byte at 49, and the payload starts at 50.
			int pos = 0;

			pos = 9;
			int tr_cd = buffer.getShort(pos);

			pos = 49;
			byte result = buffer.get(pos);
			// 69('E') : 오류응답
			if (result != 69) {
				// Only successful replies to transaction 2101 are handled; other successful codes
				// leave the screen unchanged.
				if (tr_cd == 2101) {
					pos = 50;
					byte inp_count = buffer.get(pos);

					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					TableLayout inputId_body_list 	= (TableLayout)findViewById(R.id.inputid_body_list);

					// Old rows are cleared so a repeated search replaces the list instead of
					// adding to it.
					inputId_body_list.removeAllViewsInLayout();

					pos = 50;
					if (inp_count != 0) {
						String tmp = "";
						tmp  = "조회된 아이디가 [<font color='red'><b>";
						tmp += inp_count;
						tmp += "</b></font>]개 있습니다.<br><br>입력할 아이디를 선택하세요.";
						((TextView)findViewById(R.id.inputid_txt_result)).setText(AppUtils.fromHtml(tmp));

						byte i;
						i = 0;
						pos = 50;
						// Records start at 51, each a 4-byte int plus a 20-byte name, so record k
						// begins at 51 + 24k; with two records the names sit at 55 and 79.
						pos++;

						short idx = 0;
						for (idx=0; idx<inp_count; idx++) {
						    int tmin   = buffer.getInt(pos);

                            pos += 4;

                            i++;
                            TableRow tr = (TableRow)inflater.inflate(R.layout.activity_inputid_rows_data, null);
                            ((TextView)tr.findViewById(R.id.inputid_item_data_no)).setText((i) + ".");

                            // trim removes the padding, NUL bytes included, since it strips every
                            // char up to a space; the bytes are decoded with the platform default
                            // charset.
                            String user_name = new String(response, pos, 20).trim();
                            RadioButton rb = (RadioButton)tr.findViewById(R.id.inputid_item_data_id);
                            rb.setText("  " + user_name);
                            rb.setTag(user_name);
                            rb.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tag holds the trimmed name, so one tap both records the
                                    // choice and returns it.
                                    inputId = (String) v.getTag();
                                    putResult();
                                    finish();
                                }
                            });

                            inputId_body_list.addView(tr, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                            pos += 20;
                        }
                        
					 } else {

						((TextView)findViewById(R.id.inputid_txt_result)).setText(AppUtils.fromHtml("<b>입력하신 전화번호는<br>아직 관리자등록을<br>하지 않으셨습니다.</b>"));
					}
				}
			} else {
				// Error replies carry a short code at 50, a short message length at 52 and the
				// message from 54, e.g. code 12 and text "X" gives a toast of "X[12]" and a log
				// entry of "X[12][TR:2101]".
				pos = 50;
				short err_code = buffer.getShort(pos);

				pos = 52;
				short msg_len = buffer.getShort(pos);

				pos = 54;
				String err_msg = (new String(response, pos, msg_len)).trim();

				err_msg += "["+err_code+"]";

				Toast.makeText(activityContext, err_msg, Toast.LENGTH_LONG).show();
				
				logMsg = err_msg;
				logMsg += "[TR:" + tr_cd + "]";

				logMessage(logMsg);

                AppUtils.log(activityContext, "[E][InputIdActivity]"+logMsg, "");
			}

		}
	}

	public void logMessage(String message) {
		((GNaliApplication)activityContext.getApplicationContext()).writeLog("[INPID]"+message);
	}
	
	@Override
	public void onClick(View v) {

        if (v == findViewById(R.id.ico_close))
        {
			putResult();
        	finish();
		} else
		if (v == findViewById(R.id.inputid_btn_search))
		{
			String min = ((EditText)findViewById(R.id.edit_min)).getText().toString();
			String toastmsg = "";

			// Numbers that are empty or shorter than 8 characters are refused with a toast. The
			// rest are parsed as a long, so leading zeros drop out, e.g. "01012345678" is sent as
			// 1012345678.
			if(min.equals("")) {
				toastmsg = "전화번호를 입력하세요.";
			} else if (min.length()<8) {
				toastmsg = "전화번호가 옳바르지 않습니다.";
			} else {
				// The body layout is the kind byte at 50, the 8-byte number at 51, 50 zero bytes
				// at 59 and an int 0 at 109, which ends at exactly 113; bytes 0 to 49 are left for
				// makeHeader.
				short length = 113;

				byte request[] = new byte[length];

				Arrays.fill(request, (byte)0x00);

				ByteBuffer buffer = ByteBuffer.wrap(request);

				int pos = 0;

				//----------------------------------------------------------------------------------------
				// 요청정보
				//----------------------------------------------------------------------------------------
				pos = 50;

				buffer.position(pos);

				byte search_kind = 1;
				buffer.put(search_kind);

				buffer.putLong(Long.parseLong(min));

				for(int a = 0; a < 50; a++) {
					buffer.put((byte)0x00);
				}

				buffer.putInt(0);

				// The header is added after the body and carries code 2101, the same code
				// onPacketReceived checks on the reply.
				helper.makeHeader(config, request, (short)request.length, (short)2101, (byte)0);

				new SocketTask(this, this, true, config, helper, request, config.minNo, true).execute();
				// Returning here skips the validation toast below.
				return;
			}

			Toast.makeText(this, toastmsg, Toast.LENGTH_SHORT).show();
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

		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication)getApplicationContext()).crashHandler);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_inputid);

		try {
			Intent intent = getIntent();
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					editIndex  = extras.getInt("EDITIDX");
				}
			}
		} catch (Exception e) { }
		

		if (config.loadAll() < 0) {
			Toast.makeText(this, "설정정보를 로드하지 못하였습니다. 기기를 재시작하거나 잠시후에 이용하세요.", Toast.LENGTH_SHORT).show();
			return;
		}

		int ret = 0;
		if ((ret = helper.load()) < 0) {
			Toast.makeText(this, "환경정보를 로드하기 못하였습니다. 기기를 재시작하거나 잠시후에 이용하세요. ERR"+ret, Toast.LENGTH_SHORT).show();
			return;
		}

		((ImageView)findViewById(R.id.ico_close)).setOnClickListener(this);
		((ImageView)findViewById(R.id.inputid_btn_search)).setOnClickListener(this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
			// putResult runs before the back key is passed on, so the result is set before the
			// activity closes.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
					putResult();
                    finish();
			}
			return super.onKeyDown(keyCode, event); 
	}

}
