package com.melbetro.gnali;

import android.view.View;

import com.google.android.gms.maps.model.Marker;

import ui.MessageDialog;

/**
 * The positions map for mapType 1 (and 2 from PeriodActivity): GoogleMapActivity whose marker
 * shows its time in a dialog that opens the Daum road view or closes (NaverMapCloseListener).
 */
public class NaverMapActivity extends GoogleMapActivity {
	MessageDialog dialog;

	@Override
	void openRoadView(final Marker m) {
		dialog = new MessageDialog(this);
		dialog.setTitle(m.getTitle());
		dialog.setMessage(m.getPosition().latitude + ", " + m.getPosition().longitude);
		dialog.setPositiveButton(getString(R.string.map_roadview), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				roadView(DaumRoadActivity.class, m.getPosition());
			}
		});
		dialog.setNegativeButton(getString(R.string.map_close), new NaverMapCloseListener(this));
		dialog.show();
	}
}
