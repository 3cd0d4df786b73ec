/*
 * Handles the request button of the position-request dialog. It dismisses the dialog, then passes
 * the index, code and number parsed by PositionRequestClickListener to
 * MonitorActivity.requestPosition, in that order.
 */
package com.melbetro.gnali;

import android.view.View;

import ui.MessageDialog;

class PositionRequestSendListener implements View.OnClickListener {
    final PositionRequestClickListener outer;
    final MessageDialog dialog;

    PositionRequestSendListener(PositionRequestClickListener outer, MessageDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        outer.activity.requestPosition(
                outer.index,
                outer.code,
                outer.number
        );
    }
}
