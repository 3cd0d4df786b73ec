/*
 * Positive button of the modify dialog: it dismisses the shared dialog and sends sub-command 3
 * with the row's current checkbox states for the parsed MIN, number and index.
 */
package com.melbetro.gnali;

import android.view.View;

class ModifyApplyListener implements View.OnClickListener {
	final ModifyClickListener modifyListener;
	
	ModifyApplyListener(ModifyClickListener modifyListener) {
		this.modifyListener = modifyListener;
	}
	@Override
	public void onClick(View v) {
		modifyListener.activity.dialog.dismiss();
		modifyListener.activity.sendAlimCommand(modifyListener.minString, Long.parseLong(modifyListener.number), (byte)0x03, Integer.parseInt(modifyListener.no));
	}
}
