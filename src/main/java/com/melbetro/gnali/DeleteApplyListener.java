/*
 * Positive button of the delete dialog: it dismisses the shared dialog and sends sub-command 4 for
 * the MIN, number and row index that DeleteClickListener parsed.
 */
package com.melbetro.gnali;

import android.view.View;

class DeleteApplyListener implements View.OnClickListener {
	final DeleteClickListener deleteListener;
	
	DeleteApplyListener(DeleteClickListener deleteListener) {
		this.deleteListener = deleteListener;
	}
	@Override
	public void onClick(View v) {
		deleteListener.activity.dialog.dismiss();
		deleteListener.activity.sendAlimCommand(deleteListener.minString, Long.parseLong(deleteListener.number), (byte)0x04, Integer.parseInt(deleteListener.no));
	}
}
