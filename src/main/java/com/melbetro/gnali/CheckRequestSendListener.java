/*
 * Handles the confirm button of the check-request dialog. It dismisses the dialog, then passes the
 * index, code and number parsed by CheckRequestClickListener to MonitorActivity.requestCheck, in
 * that order.
 */
package com.melbetro.gnali;

import android.view.View;

import ui.MessageDialog;

class CheckRequestSendListener implements View.OnClickListener {
    final CheckRequestClickListener outer;
    final MessageDialog dialog;

    CheckRequestSendListener(CheckRequestClickListener outer, MessageDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        outer.activity.requestCheck(
                outer.index,
                outer.code,
                outer.number
        );
    }
}
