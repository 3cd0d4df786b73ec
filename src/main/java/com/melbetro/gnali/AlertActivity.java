/*
 * A screen built in code with no title bar: a text view with the intent's ALERTMSG extra (empty
 * when it is missing) above a button that finishes the screen.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shows the notice that the session login's reply carries (ALERTMSG), with a close button. */
public class AlertActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, as every screen does, so AsyncTask is loaded on the main
		// thread.
		AppUtils.init();
		super.onCreate(savedInstanceState);
		// Uncaught exceptions in threads without their own handler go to the application's crash
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);
		// Must come before setContentView, which the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView message = new TextView(this);
		String text = getIntent().getStringExtra("ALERTMSG");
		message.setText(text == null ? "" : text);
		Button close = new Button(this);
		close.setText(getString(R.string.comm_diag_close));
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(message);
		layout.addView(close);
		setContentView(layout);
	}
}
