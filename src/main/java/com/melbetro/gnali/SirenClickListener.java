/*
 * Shows a siren dialog when a monitor row's siren control is tapped. The view's tag is split into
 * code, number and index, which are kept in fields that the listeners created here read later.
 * When the config's useSiren holds anything other than N, the dialog offers play through
 * SirenPlayListener, plus cancel. When useSiren is N, a notice dialog with only a confirm button
 * appears instead.
 */
package com.melbetro.gnali;

import android.view.View;

import ui.MessageDialog;

class SirenClickListener implements View.OnClickListener {
    final MonitorActivity activity;

    String tag = "";
    String[] parts = null;
    String code = "";
    String number = "";
    String index = "";

    SirenClickListener(MonitorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        tag = (String) v.getTag();
        // The tag needs at least three comma-separated parts even when the siren is off, because
        // it is split before the branch.
        parts = tag.split(",");
        code = parts[0];
        number = parts[1];
        index = parts[2];
        MessageDialog dialog;
        // Any value other than exactly "N", including "n" or an empty string, counts as enabled;
        // useSiren must not be null.
        if (!activity.config.useSiren.equals("N")) {
            dialog = new MessageDialog(activity);
            dialog.setTitle(activity.getString(R.string.monitor_diag_siren_req_title));
            // The number is parsed as a long only in this branch, and a non-numeric value throws
            // before the dialog is shown.
            dialog.setMessage(
                    String.format(
                            activity.getString(R.string.monitor_diag_siren_req_content),
                            AppUtils.formatPhoneNumber(activity, activity.config.countryCd, Long.parseLong(number), true)
                    )
            );
            dialog.setNeutralButton(
                    activity.getString(R.string.monitor_diag_siren_req_play),
                    new SirenPlayListener(this, dialog)
            );
            dialog.setNegativeButton(
                    activity.getString(R.string.monitor_diag_cancel),
                    new SirenPlayCancelListener(this, dialog)
            );
        } else {
            // This branch has no play listener, so nothing can start the siren from here.
            dialog = new MessageDialog(activity);
            dialog.setTitle(activity.getString(R.string.monitor_diag_siren_off_title));
            dialog.setMessage(activity.getString(R.string.monitor_diag_siren_off_content));
            dialog.setPositiveButton(
                    activity.getString(R.string.monitor_diag_confirm),
                    new SirenOffConfirmListener(this, dialog)
            );
        }
        dialog.setCancelable(true);
        dialog.show();
    }
}
