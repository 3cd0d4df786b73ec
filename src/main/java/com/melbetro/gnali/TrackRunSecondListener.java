/*
 * Handles the negative run button of the track dialog. It makes the same requestTrack call as
 * TrackRunFirstListener but passes true as the last argument, which is the only difference between
 * the two buttons.
 */
package com.melbetro.gnali;

import android.view.View;

import ui.MessageDialog;

class TrackRunSecondListener implements View.OnClickListener {
    final TrackRequestClickListener outer;
    final MessageDialog dialog;

    TrackRunSecondListener(TrackRequestClickListener outer, MessageDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // Speed and duration must be decimal ints, or Integer.parseInt throws after the dialog is
        // already dismissed.
        outer.activity.requestTrack(
                outer.index,
                outer.code,
                outer.number,
                Integer.parseInt(outer.speed),
                Integer.parseInt(outer.duration),
                true
        );
    }
}
