/*
 * Opens a tracking dialog when a monitor row's track control is tapped. It splits the tapped
 * view's tag into code, number, index, speed and duration and keeps them in its fields. The dialog
 * has three buttons: neutral cancels, positive runs TrackRunFirstListener and negative runs
 * TrackRunSecondListener. Both run listeners read these fields.
 */
package com.melbetro.gnali;

import android.view.View;

import ui.MessageDialog;

class TrackRequestClickListener implements View.OnClickListener {
    final MonitorActivity activity;

    String tag = "";
    String[] parts = null;
    String code = "";
    String number = "";
    String index = "";
    String speed = "";
    String duration = "";

    TrackRequestClickListener(MonitorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        tag = (String) v.getTag();
        // The tag needs at least five comma-separated parts. For example, "C7,5550100,2,30,600"
        // gives speed 30 and duration 600. With fewer parts, the array access throws before any
        // dialog is shown.
        parts = tag.split(",");
        code = parts[0];
        number = parts[1];
        index = parts[2];
        speed = parts[3];
        duration = parts[4];
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(activity.getString(R.string.monitor_diag_track_req_title));
        // Only the number is parsed here, so malformed speed or duration values surface later,
        // when a run button is pressed.
        dialog.setMessage(
                String.format(
                        activity.getString(R.string.monitor_diag_track_req_content),
                        AppUtils.formatPhoneNumber(activity, activity.config.countryCd, Long.parseLong(number), true)
                )
        );
        dialog.setNeutralButton(
                activity.getString(R.string.monitor_diag_cancel),
                new TrackRequestCancelListener(this, dialog)
        );
        dialog.setNegativeButton(
                activity.getString(R.string.monitor_diag_track_req_run2),
                new TrackRunSecondListener(this, dialog)
        );
        dialog.setPositiveButton(
                activity.getString(R.string.monitor_diag_track_req_run1),
                new TrackRunFirstListener(this, dialog)
        );
        dialog.setCancelable(true);
        dialog.show();
    }
}
