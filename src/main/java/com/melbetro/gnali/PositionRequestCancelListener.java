/*
 * Handles the cancel button of the position-request dialog that PositionRequestClickListener
 * builds: it only dismisses that dialog, so no position request is sent.
 */
package com.melbetro.gnali;

import android.view.View;

import ui.MessageDialog;

class PositionRequestCancelListener implements View.OnClickListener {
    final PositionRequestClickListener outer;
    final MessageDialog dialog;

    PositionRequestCancelListener(PositionRequestClickListener outer, MessageDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
