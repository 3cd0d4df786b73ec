/*
 * Opens a confirmation dialog when a monitor row's position control is tapped. It splits the
 * tapped view's tag into code, number and index and keeps them in its fields. The dialog's buttons
 * get listeners that hold this object, so PositionRequestSendListener later reads those fields to
 * call MonitorActivity.requestPosition.
 */
package com.melbetro.gnali;

import android.view.View;

import ui.MessageDialog;

class PositionRequestClickListener implements View.OnClickListener {
    final MonitorActivity activity;

    String tag = "";
    String[] parts = null;
    String code = "";
    String number = "";
    String index = "";

    PositionRequestClickListener(MonitorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        tag = (String) v.getTag();
        // The tag must have at least three comma-separated parts. For example, "C7,5550100,2"
        // gives code C7, number 5550100 and index 2. With fewer parts, the array access throws
        // before any dialog is shown.
        parts = tag.split(",");
        code = parts[0];
        number = parts[1];
        index = parts[2];
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(activity.getString(R.string.monitor_diag_reqpos_req_title));
        // The number must be all digits within long range, or Long.parseLong throws here.
        dialog.setMessage(
                String.format(
                        activity.getString(R.string.monitor_diag_reqpos_req_content),
                        AppUtils.formatPhoneNumber(activity, activity.config.countryCd, Long.parseLong(number), true)
                )
        );
        dialog.setNegativeButton(
                activity.getString(R.string.monitor_diag_cancel),
                new PositionRequestCancelListener(this, dialog)
        );
        dialog.setPositiveButton(
                activity.getString(R.string.monitor_diag_reqpos_req_request),
                new PositionRequestSendListener(this, dialog)
        );
        dialog.setCancelable(true);
        dialog.show();
    }
}
