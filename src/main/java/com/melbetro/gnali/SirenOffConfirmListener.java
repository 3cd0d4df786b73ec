/*
 * Handles the confirm button of the siren-off notice dialog: it only dismisses that dialog.
 */
package com.melbetro.gnali;

import android.view.View;

import ui.MessageDialog;

class SirenOffConfirmListener implements View.OnClickListener {
    final SirenClickListener outer;
    final MessageDialog dialog;

    SirenOffConfirmListener(SirenClickListener outer, MessageDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
