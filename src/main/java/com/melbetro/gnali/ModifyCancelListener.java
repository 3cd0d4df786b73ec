/*
 * Negative button of the modify dialog: it only dismisses the activity's shared dialog, so nothing
 * is sent.
 */
package com.melbetro.gnali;

import android.view.View;

class ModifyCancelListener implements View.OnClickListener {
	final ModifyClickListener modifyListener;
	
	ModifyCancelListener(ModifyClickListener modifyListener) {
		this.modifyListener = modifyListener;
	}
	@Override
	public void onClick(View v) {
		modifyListener.activity.dialog.dismiss();
	}
}
