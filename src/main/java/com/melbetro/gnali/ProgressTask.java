/*
 * Runs a background job behind a modal spinner dialog. onPreExecute builds and shows the dialog on
 * the UI thread, doInBackground delegates to runTask, published values go to onProgress, and
 * onPostExecute cancels the dialog. The default runTask sleeps one second, publishes 0 and returns
 * 1; runTask and onProgress are protected so a subclass can replace them. The context must be an
 * Activity whose application is a GNaliApplication, since both casts are made.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;

public class ProgressTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener {
	Context context;
	Dialog dialog = null;
	boolean cancelled = false;
	
	/**
	 * Sets the flag before cancel(true) so a runTask or onPreExecute that runs later returns
	 * early. cancel(true) also interrupts the worker, which ends the pending sleep through the
	 * caught exception.
	 */
	public void cancelTask() {
		cancelled = true;
		cancel(true);
	}
	
	protected Integer runTask(String... params) {
		if (cancelled) {
			// -99 is the cancel result and is returned without publishing progress.
			return -99;
		}
		
		try { Thread.sleep(1000); } catch (Exception e) {  }
		
		publishProgress(0);
		return 1;
	}
	
	protected void onProgress(Integer... progress) {
		
	}
	
	protected void dismissDialog(Integer result) {
		// Skipped when the activity is finishing or no dialog was shown, as when onPreExecute
		// returned early.
		if (context != null && !((Activity)context).isFinishing() && dialog != null && dialog.isShowing()) {
			try {
				dialog.cancel();
			}
			catch (Exception e) {
				
			}
		}
	}
	
	ProgressTask(Context context) {
		this.context = context;
		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication)context.getApplicationContext()).crashHandler);
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		return runTask(params);
	}  
	
	@Override
	public void onCancel(DialogInterface dialog) {
		cancel(true);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		dismissDialog(result);
    }
	
	@Override
	protected void onPreExecute() {
		if (cancelled) {
			return;
		}
		
		if (context != null && !((Activity)context).isFinishing()) {
			ProgressBar pb = new ProgressBar(context, null, android.R.attr.progressBarStyle);
			pb.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC99"), PorterDuff.Mode.MULTIPLY);
	        dialog = new Dialog(context, R.style.NewDialog);
	        dialog.addContentView(pb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	        dialog.setCancelable(true);
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
		        	cancelTask();
				}
			});
	        
	        dialog.show();
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		onProgress(values);
	}
}
