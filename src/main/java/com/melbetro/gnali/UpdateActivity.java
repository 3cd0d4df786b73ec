/*
 * Update prompt screen with two store buttons. onCreate wires both buttons to onClick, which opens
 * a store page through an ACTION_VIEW intent without a transition animation, or shows a toast if
 * that fails. The second button replaces the first when AppUtils.getStoreType returns "o".
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

public class UpdateActivity extends Activity implements View.OnClickListener {
	/**
	 * Always returns false, so touches reaching the activity are left unconsumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void onClick(View view) {
		Intent intent;
		
		// findViewById returns the same view instances wired in onCreate, so the identity
		// comparison tells the two buttons apart.
		if (view == findViewById(R.id.linear_btn_playstore)) {
			try {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.melbetro.gnali"));
				this.startActivity(intent);
				overridePendingTransition(0, 0);
			}
			catch (Exception e) {
				// startActivity throws when no installed app handles the URI, and that failure
				// ends here.
				Toast.makeText(UpdateActivity.this, UpdateActivity.this.getString(R.string.update_alert_run), Toast.LENGTH_SHORT).show();
			}
		}
		else if (view == findViewById(R.id.linear_btn_onestore)) {
			try {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("onestore://common/product/PRODUCT_ID"));
				this.startActivity(intent);
				overridePendingTransition(0, 0);
			}
			catch (Exception e) {
				Toast.makeText(UpdateActivity.this, UpdateActivity.this.getString(R.string.update_alert_run), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication)getApplicationContext()).crashHandler);
		
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_update);
		
		findViewById(R.id.linear_btn_playstore).setOnClickListener(this);
		findViewById(R.id.linear_btn_onestore).setOnClickListener(this);
		
		((TextView)findViewById(R.id.txt_etc1)).setText(AppUtils.loadText(this, R.string.update_txt_help1));
		((TextView)findViewById(R.id.txt_etc2)).setText(AppUtils.loadText(this, R.string.update_txt_help2));
		
		// For any other store type the layout's own visibility stays in effect.
		if (AppUtils.getStoreType(this).equals("o")) {
			findViewById(R.id.linear_btn_playstore).setVisibility(View.GONE);
			findViewById(R.id.linear_btn_onestore).setVisibility(View.VISIBLE);
		}
	}
}
