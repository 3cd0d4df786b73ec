/*
 * Negative button of the delete dialog: it only dismisses the activity's shared dialog, so nothing
 * is sent.
 */
package com.melbetro.gnali;

import android.view.View;

class DeleteCancelListener implements View.OnClickListener {
	final DeleteClickListener deleteListener;
	
	DeleteCancelListener(DeleteClickListener deleteListener) {
		this.deleteListener = deleteListener;
	}
	@Override
	public void onClick(View v) {
		deleteListener.activity.dialog.dismiss();
	}
}
