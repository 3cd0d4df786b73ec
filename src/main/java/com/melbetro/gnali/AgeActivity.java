package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.attributes.PacketManager;
import ui.MessageDialog;

/**
 * Birth-date screen. A valid date is stored as BIRTHDATE and the flow returns to IntroActivity
 * with REQTYPE "AGE". Twenty taps on the title open a dialog that switches the server address.
 */
public class AgeActivity extends Activity implements OnClickListener
{
	// base instance(listener) variables
	public Context context = this;
	public ConfigStore config = new ConfigStore(this);
	{
		// the packet manager is created but not kept
		new PacketManager(this);
	}
	public MessageDialog dialog = null;
	/**
	 * Counts taps on the title. The dialog opens only on exactly the 20th tap, because the test is
	 * ==, so later taps never reopen it.
	 */
	public int clickCount = 0;
	
	// other variables
	private boolean backPressed = false;
	private Handler handler = null;
	Toast toast;

	@Override
	public void onClick(View view)
	{
		if (view==findViewById(R.id.txt_title))
		{
			clickCount++;
			
			// hidden test-server switch after 20 taps on the title
			if (clickCount == 20)
			{
				dialog = new MessageDialog(AgeActivity.this);
				
				dialog.setTitle(getString(R.string.age_diag_test_title));
				dialog.setMessage(getString(R.string.age_diag_test_content));
				
				dialog.setNegativeButton(getString(R.string.age_diag_test_no),
					new OnClickListener()
					{
						@Override
						public void onClick(View viewDiag)
						{
							dialog.dismiss();
						}
					});
				
				dialog.setPositiveButton(getString(R.string.age_diag_test_modify),
					new OnClickListener()
					{
						@Override
						public void onClick(View viewDiag)
						{
							dialog.dismiss();
							
							String vtSvrIp = "test.server.example";
							int vtSvrPort = 19700;
							
							config.svrIp = vtSvrIp;
							config.svrPort = (short)vtSvrPort;
							// The port is cast to short before it becomes text. 19700 fits under
							// 32767 and is stored as "19700"; larger ports would wrap to negative
							// text.
							long rowCount = config.upsertRows(
								new String[]{"SVRIP", "SVRPORT"},
								new String[]{vtSvrIp, Short.toString((short)vtSvrPort)});
							
							if (rowCount <= 0)
							{
								Toast.makeText(context,
									getString(R.string.comm_err_config_save),
									Toast.LENGTH_SHORT).show();
							}
						}
					});
				
				dialog.show();
			}
		}
		
		else if (view==findViewById(R.id.btn_ok))
		{
			try
			{
				DatePicker datePicker = (DatePicker) findViewById(R.id.datePicker);
				// DatePicker months are 0-based, so month index 0 is written as "01". The same
				// string is parsed here and later saved unchanged.
				String dateString = String.format("%04d-%02d-%02d 00:00:00.000", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				Date date = dateFormat.parse(dateString);

				Calendar calendar = Calendar.getInstance();
				// The cutoff keeps the current time of day. A birth date exactly three years ago
				// today parses to midnight, which is earlier than the cutoff, so it passes.
				calendar.add(Calendar.YEAR, -3);
				Date dateMin = calendar.getTime();
				
				// Only dates strictly after the cutoff are rejected. Returning keeps the screen
				// open so another date can be picked.
				if (dateMin.getTime() < date.getTime())
				{
					// calculated age is under 3 years
					dialog = new MessageDialog(this);
					dialog.setTitle(getString(R.string.age_alert_wrongage));
					dialog.setPositiveButton(getString(R.string.comm_diag_ok),
						new OnClickListener()
						{
							@Override
							public void onClick(View viewDiag)
							{
								dialog.dismiss();
							}
						});
					
					dialog.show();
					
					return;
				}
				
				long rowCount = config.upsertRows(new String[]{ "BIRTHDATE" }, new String[]{ dateString });
				if (rowCount <= 0)
				{
					Toast.makeText(this,
						getString(R.string.comm_err_config_save),
						Toast.LENGTH_LONG).show();
					
					return;
				}
				
				// return to the intro activity with the age request type
				Bundle bundle = new Bundle();
				bundle.putString("REQTYPE", "AGE");
				
				Intent intent = new Intent(this, IntroActivity.class);
				intent.putExtras(bundle);
				
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			}
			catch (Exception e)
			{
				// nop.
			}
		}
	}

	// Called when your activity's configuration changes
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate(savedInstanceState);
		
		// setting default uncaughtException handler
		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);

		// no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// contents view
		setContentView(R.layout.activity_age);
		// Message 0 is posted 2000 ms after the first back press. It clears the flag, so only a
		// second press inside that window exits.
		handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what) {
				case 0:
					backPressed = false;
				}
				
				return true;
			}
		});
		
		((TextView) findViewById(R.id.age_help)).setText(AppUtils.loadText(this, R.string.age_help));
		
		// event listener
		findViewById(R.id.txt_title).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// toast was assigned on the first press, so it is set whenever backPressed is true.
			if(backPressed) {
				toast.cancel();
				finish();
			} else {
				toast = Toast.makeText(this, getString(R.string.comm_msg_press_back_again),
						Toast.LENGTH_SHORT);
				toast.show();
				backPressed = true;
				handler.sendEmptyMessageDelayed(0, 2000);

				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
}
