/*
 * Handles a row's modify button. It splits the button's "MIN,number,index" tag into fields, then
 * shows a confirmation dialog naming the formatted number. The Apply and Cancel listeners receive
 * this instance and read the parsed fields from it, and the dialog is kept on the activity so
 * either button can dismiss it.
 */
package com.melbetro.gnali;

import android.view.View;

import ui.MessageDialog;

class ModifyClickListener implements View.OnClickListener {
	final AlimSmartActivity activity;
	
	/**
	 * Each row gets its own instance; these fields are set on click and read later by the dialog
	 * buttons.
	 */
	String tag = "";
	String[] strArr = null;
	String minString = "";
	String number = "";
	String no = "";
	
	ModifyClickListener(AlimSmartActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		tag = (String)v.getTag();
		strArr = tag.split(",");
		minString = strArr[0];
		number = strArr[1];
		no = strArr[2];
		
		activity.dialog = new MessageDialog(activity);
		activity.dialog.setTitle(activity.getString(R.string.alimsmart_diag_modify_title));
		// The number is parsed as a long only to format it for the message.
		activity.dialog.setMessage(String.format(activity.getString(R.string.alimsmart_diag_modify_content), AppUtils.formatPhoneNumber(activity.context, activity.config.countryCd, Long.parseLong(number), true)));
		activity.dialog.setNegativeButton(activity.getString(R.string.alimsmart_diag_cancel), new ModifyCancelListener(this));
		activity.dialog.setPositiveButton(activity.getString(R.string.alimsmart_diag_apply), new ModifyApplyListener(this));
		activity.dialog.show();
	}
}
