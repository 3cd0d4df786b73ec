/*
 * Handles the neutral cancel button of the track-request dialog: it only dismisses that dialog, so
 * no tracking request is sent.
 */
package com.melbetro.gnali;

import android.view.View;

import ui.MessageDialog;

class TrackRequestCancelListener implements View.OnClickListener {
    final TrackRequestClickListener outer;
    final MessageDialog dialog;

    TrackRequestCancelListener(TrackRequestClickListener outer, MessageDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
