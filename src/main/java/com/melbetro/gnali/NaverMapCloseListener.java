/*
 * Dismisses the dialog held in NaverMapActivity's dialog field when clicked. That field must be
 * non-null at click time.
 */
package com.melbetro.gnali;

import android.view.View;

class NaverMapCloseListener implements View.OnClickListener {
    final NaverMapActivity activity;

    NaverMapCloseListener(NaverMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}
