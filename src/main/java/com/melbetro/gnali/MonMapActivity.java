package com.melbetro.gnali;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** The monitor in its map form (dispType 2): the rows, and a marker at each reporter's last position. */
public class MonMapActivity extends MonitorActivity implements OnMapReadyCallback {
	GoogleMap map;
	final List<Marker> markers = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.monitor_map).setVisibility(View.VISIBLE);
		SupportMapFragment fragment = new SupportMapFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.monitor_map, fragment).commit();
		fragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		showMarkers();
	}

	@Override
	void showRows() {
		super.showRows();
		showMarkers();
	}

	void showMarkers() {
		if (map == null) return;
		for (Marker m : markers) m.remove();
		markers.clear();
		for (Row r : rows) {
			if (r.time > 0) markers.add(map.addMarker(new MarkerOptions().position(new LatLng(r.lat, r.lon)).title(name(r))));
		}
		if (!markers.isEmpty()) map.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 14));
	}
}
