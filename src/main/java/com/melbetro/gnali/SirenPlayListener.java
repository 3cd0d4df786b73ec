/*
 * Dismisses the siren dialog, then copies the chosen index and code onto MonitorActivity, sets
 * sirenState to 1 and calls startSiren.
 */
package com.melbetro.gnali;

import android.view.View;

import ui.MessageDialog;

class SirenPlayListener implements View.OnClickListener {
    final SirenClickListener outer;
    final MessageDialog dialog;

    SirenPlayListener(SirenClickListener outer, MessageDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // The index must be a decimal int. Otherwise Integer.parseInt throws after the dialog is
        // dismissed, and no siren state is set.
        outer.activity.sirenIndex = Integer.parseInt(outer.index);
        outer.activity.sirenCode = outer.code;
        outer.activity.sirenState = 1;
        outer.activity.startSiren();
    }
}
