/*
 * Shows a small dimmed window for editing the stored report interval. onCreate sizes the window,
 * loads config and packetMan, and fills the field with the current interval. On OK, onClick checks
 * the value, saves it through upsertRows and sets result 10 only when it changed, while Close just
 * finishes.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import app.attributes.PacketManager;

public class ReportIntervActivity extends Activity implements OnClickListener {
	public Context			context = this;
	public ConfigStore		config;
	public PacketManager	packetMan;

	private float			dimAmount=0.2f;
	private float			widthRatio=0.9f;
	private float			heightRatio=0.3f;

	public ReportIntervActivity() {
		super();
		this.config = new ConfigStore(this);
		this.packetMan = new PacketManager(this);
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

        requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
        setContentView(R.layout.activity_reportinterv);


		WindowManager.LayoutParams lpWindow = getWindow().getAttributes();


		DisplayMetrics displayMetrics = this.context.getApplicationContext().getResources().getDisplayMetrics();
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		// Uses the shorter screen side so the width is the same in either orientation. On a
		// 1080x2340 display the window is (int)(1080 * 0.9f) = 972 pixels wide.
		int realWidth = screenWidth > screenHeight ? screenHeight : screenWidth;


		lpWindow.width = (int)(realWidth * widthRatio);

		lpWindow.dimAmount = dimAmount;
		getWindow().setAttributes(lpWindow);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// A load failure returns before the buttons get listeners, so neither button responds.
		int lRet = this.config.loadAll();
		if (lRet < 0) {
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		}

		lRet = this.packetMan.load();
		if (lRet < 0) {
			Toast.makeText(this,  getString(R.string.comm_err_packetman_load) + " ERR" + lRet, Toast.LENGTH_SHORT).show();
			return;
		}

		this.findViewById(R.id.txt_btn_close).setOnClickListener(this);
		this.findViewById(R.id.txt_btn_ok).setOnClickListener(this);

		// Places the cursor at the end of the current interval text.
		EditText intervView = (EditText) this.findViewById(R.id.edit_interv);
		intervView.setText(Short.toString(this.config.interval));
		intervView.setSelection(Short.toString(this.config.interval).length());
	}

    @Override
    public void onClick(View v) 
    {
    	if (v==this.findViewById(R.id.txt_btn_ok))
    	{
    	    String inputedValue = ((EditText) findViewById(R.id.edit_interv)).getText().toString();
    	    
    	    if (inputedValue == null || inputedValue.equals(""))
    	    {
        	    Toast.makeText(context, getString(R.string.reportinterv_alert_noinput), Toast.LENGTH_SHORT ).show();
        	    return;
    	    }
    	    
    	    // Text that is not a valid short, such as 40000, counts as 0 and gets the range warning.
    	    short newConfigValue;
    	    try { newConfigValue = Short.parseShort(inputedValue); } catch (NumberFormatException e) { newConfigValue = 0; }
			// Only 1 to 180 passes. For example, 0, 181 and -5 all get the warning, and the screen
			// stays open.
			if (newConfigValue < 1 || newConfigValue > 180 )
    	    {
        	    Toast.makeText(this.context, getString(R.string.reportinterv_alert_wrong), Toast.LENGTH_SHORT ).show();
        	    return;
    	    }
    	    
    	    
    	    // An unchanged value is not saved and sets no result, but the screen still closes. A
    	    // failed save puts the in-memory value back and keeps the screen open, so OK tries again.
    	    if (this.config.interval != newConfigValue) {
    	        short oldConfigValue = this.config.interval;
    	        this.config.interval = newConfigValue;
    	        if (this.config.upsertRows(new String[]{"INTERVAL"},
        	    		new String[]{Short.toString(newConfigValue)})  <= 0) {
    	            this.config.interval = oldConfigValue;
            	    Toast.makeText(this.context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT ).show();
            	    return;
    	    	}
    	        else
    	        	this.setResult(10);
    	    }
    	}
    	else if (v==this.findViewById(R.id.txt_btn_close))
    		;
    	else
        	return;
    	
    	// Reached after a passing OK or after Close. Close sets no result, and
    	// overridePendingTransition(0,0) closes with no animation.
    	finish();
    	overridePendingTransition(0,0);
    }    
	
}
