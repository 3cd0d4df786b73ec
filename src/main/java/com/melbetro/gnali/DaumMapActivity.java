package com.melbetro.gnali;

import com.google.android.gms.maps.model.Marker;

/** The positions map for mapType 2 (SeeMore): GoogleMapActivity with the Daum road view. */
public class DaumMapActivity extends GoogleMapActivity {
	@Override
	void openRoadView(Marker m) {
		roadView(DaumRoadActivity.class, m.getPosition());
	}
}
