/*
 * Dismisses the music-request dialog, then copies the chosen index and code onto MonitorActivity,
 * sets musicState to 1 and calls startMusic.
 */
package com.melbetro.gnali;

import android.view.View;

import ui.MessageDialog;

class MusicRequestSendListener implements View.OnClickListener {
    final MusicRequestClickListener outer;
    final MessageDialog dialog;

    MusicRequestSendListener(MusicRequestClickListener outer, MessageDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // The index must be a decimal int. Otherwise Integer.parseInt throws after the dialog is
        // already dismissed, and no music state is set.
        outer.activity.musicIndex = Integer.parseInt(outer.index);
        outer.activity.musicCode = outer.code;
        outer.activity.musicState = 1;
        outer.activity.startMusic();
    }
}
