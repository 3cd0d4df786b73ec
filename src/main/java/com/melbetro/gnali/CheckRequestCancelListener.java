/*
 * Handles the cancel button of the check-request dialog that CheckRequestClickListener builds: it
 * only dismisses that dialog, so no check request is sent.
 */
package com.melbetro.gnali;

import android.view.View;

import ui.MessageDialog;

class CheckRequestCancelListener implements View.OnClickListener {
    final CheckRequestClickListener outer;
    final MessageDialog dialog;

    CheckRequestCancelListener(CheckRequestClickListener outer, MessageDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
