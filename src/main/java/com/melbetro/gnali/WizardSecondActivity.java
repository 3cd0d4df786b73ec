package com.melbetro.gnali;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Toast;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Setup choice. Yes opens RegisterActivity and no opens MonitorActivity; both finish this screen
 * with no transition animation.
 */
public class WizardSecondActivity extends Activity implements OnClickListener
{
	// other variables
	private boolean backPressed = false;
	private Handler handler = null;
	Toast toast;
	
	@Override
	public void onClick(View view)
	{
		if (view==findViewById(R.id.txt_btn_yes))
		{
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
		
		else if (view==findViewById(R.id.txt_btn_no))
		{
			Intent intent = new Intent(this, MonitorActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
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
		UncaughtExceptionHandler defaultUEH =
			((GNaliApplication) getApplicationContext()).crashHandler;
		Thread.setDefaultUncaughtExceptionHandler(defaultUEH);
		
		// no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// contents view
		setContentView(R.layout.activity_wizardsecond);
		// Message 0 clears backPressed. It is posted 2000 ms after the first back press, which
		// bounds the exit window.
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
		
		// event listener
		findViewById(R.id.txt_btn_yes).setOnClickListener(this);
		findViewById(R.id.txt_btn_no).setOnClickListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The first back press shows a toast and returns without calling super. A second press
		// within 2 s finishes; after that the cycle restarts.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(backPressed) {
				// toast was set by the earlier press, so it is set whenever backPressed is true.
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
