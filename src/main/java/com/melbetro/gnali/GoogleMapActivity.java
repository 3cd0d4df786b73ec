package com.melbetro.gnali;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.attributes.PacketListener;
import app.attributes.PacketManager;

/**
 * The positions map (mapType 3; DaumMapActivity and NaverMapActivity are the same screen with their
 * road view). VMODE 1 (SeeMore, TRACKAMIN): today's positions of the user's reporters; VMODE 3
 * (PeriodActivity): REPOTERMIN's positions on SELECTDATE from STARTHOUR to ENDHOUR of POSTYPE. A
 * marker opens the road view at its position; HIDECONTROLBTN hides the control buttons.
 */
public class GoogleMapActivity extends FragmentActivity implements View.OnClickListener, PacketListener, OnMapReadyCallback {
	ConfigStore config = new ConfigStore(this);
	PacketManager packetManager = new PacketManager(this);
	GoogleMap map;
	final List<Marker> markers = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_map);
		findViewById(R.id.ico_back).setOnClickListener(this);
		findViewById(R.id.btn_refresh).setOnClickListener(this);
		if (getIntent().getBooleanExtra("HIDECONTROLBTN", false)) findViewById(R.id.btn_refresh).setVisibility(View.GONE);
		Bundle b = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
		((TextView) findViewById(R.id.txt_title)).setText(b.getInt("VMODE") == 3
				? String.format("%s %02d:00 ~ %02d:00", b.getString("SELECTDATE", ""), b.getInt("STARTHOUR"), b.getInt("ENDHOUR")) : getString(R.string.map_txt_live));
		if (config.loadAll() < 0 || packetManager.load() < 0) {
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		}
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.frgm_map)).getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker m) {
				openRoadView(m);
				return true;
			}
		});
		requestPositions();
	}

	/** 2545 (this project's code, see stubserver.ReporterHandlers): mode 50, IMEI 51(15), MIN 66, admin seq 74, day 78(8), hours 86/87, type 88. */
	void requestPositions() {
		Bundle b = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
		byte[] data = new byte[89];
		ByteBuffer.wrap(data).put(50, (byte) b.getInt("VMODE", 1)).putLong(66, ConfigStore.toLong(b.getString("REPOTERMIN"), 0)).putInt(74, ConfigStore.toInt(b.getString("ADMINSEQ"), 0))
				.put(86, (byte) b.getInt("STARTHOUR")).put(87, (byte) b.getInt("ENDHOUR")).put(88, (byte) b.getInt("POSTYPE"));
		PacketManager.putFixed(data, 51, 15, b.getString("REPOTERIMEI", ""));
		PacketManager.putFixed(data, 78, 8, b.getString("SELECTDATE", "00000000"));
		packetManager.makeHeader(config, data, (short) 89, (short) 2545, (byte) 0);
		new SocketTask(this, this, true, config, packetManager, data, config.minNo, true).execute();
	}

	/** Reply: count short 51, 25-byte rows from 53 (lon, lat, time epoch s, type): a marker each, the camera on the last. */
	@Override
	public void onPacketReceived(int code, byte[] packet, String msg) {
		if (AppUtils.failed(this, code, packet, msg)) return;
		ByteBuffer buffer = ByteBuffer.wrap(packet);
		for (Marker m : markers) m.remove();
		markers.clear();
		int count = buffer.getShort(51);
		for (int k = 53; k < 53 + 25 * count; k += 25) {
			LatLng p = new LatLng(buffer.getDouble(k + 8), buffer.getDouble(k));
			markers.add(map.addMarker(new MarkerOptions().position(p).title(DateFormat.format("yyyy-MM-dd HH:mm", buffer.getLong(k + 16) * 1000).toString())));
		}
		if (count == 0) Toast.makeText(this, getString(R.string.map_txt_none), Toast.LENGTH_SHORT).show();
		else map.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(count - 1).getPosition(), 15f));
	}

	/** The road view of the marker's position: Google street view here. */
	void openRoadView(Marker m) {
		roadView(GoogleStreetActivity.class, m.getPosition());
	}

	void roadView(Class<?> screen, LatLng p) {
		startActivity(new Intent(this, screen).putExtra("POSX", p.longitude).putExtra("POSY", p.latitude));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ico_back) finish();
		else requestPositions();
	}
}
