/*
 * Handles the cancel button of the music-request dialog that MusicRequestClickListener builds: it
 * only dismisses that dialog, so no music is started.
 */
package com.melbetro.gnali;

import android.view.View;

import ui.MessageDialog;

class MusicRequestCancelListener implements View.OnClickListener {
    final MusicRequestClickListener outer;
    final MessageDialog dialog;

    MusicRequestCancelListener(MusicRequestClickListener outer, MessageDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
