/*
 * Lets a person add, edit or delete a circular notification zone on a Google map, and sends the
 * choice to a server as a binary packet. onCreate sets up the window and requests the map.
 * onMapReady then loads settings and the packet manager, reads any zone passed in the intent
 * extras, wires the zoom and radius bars, and calls populateViews to place the marker and circle.
 * As the camera moves, the marker and circle follow its center, and lonE6/latE6 hold that center
 * in microdegrees. The add, modify and delete buttons each confirm in a dialog, then
 * sendZoneCommand builds packet 2910 and onPacketReceived reports the server's answer.
 */
package com.melbetro.gnali;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import ui.MessageDialog;
import com.melbetro.control.VerticalSeekBar;

import app.attributes.PacketListener;
import app.attributes.PacketManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class AlimZoneMapActivity extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback,
		GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener, PacketListener {
	/**
	 * Kept as a field so that anonymous listeners and the Handler callback can reach the activity
	 * as a Context.
	 */
	public Context activityContext = this;
	/**
	 * Created at construction but only usable after onMapReady has called loadAll; loginSeq, minNo
	 * and showUnit are read from it afterwards.
	 */
	public ConfigStore config = new ConfigStore(this);
	public PacketManager packetManager = new PacketManager(this);

	/**
	 * Created in onCreate and handed to ReverseGeocodeThread; its case 10 writes a GeocodeResult
	 * into txt_address on the UI thread.
	 */
	private Handler	messageHandler = null;

	public ScrollView scrollView = null;
	public MessageDialog dialog = null;

	private GoogleMap map = null;
	private VerticalSeekBar zoomSeekBar = null;
	private SeekBar radiusSeekBar = null;
	private TextView radiusText = null;
	/**
	 * True only while the person drags the zoom bar; onCameraIdle skips its bar update then, so
	 * the bar is not pushed back under the finger.
	 */
	private Boolean zoomTracking = false;

	// 라디우스 유지 관련
	private float lastDistance = 0;

	// 수정을 위하여 전달받은 알림존 데이타들
	private int     zoneSeq			= 0;
	/**
	 * Name and address from the extras; onMapReady turns null into "" so populateViews can call
	 * equals on them.
	 */
	private String  zoneName		= "";
	private String 	zoneAddress		= "";
	/**
	 * Microdegrees (degrees times 1,000,000) of the zone center. A zero in either one is treated
	 * as "no position" by populateViews and by the add and modify handlers.
	 */
	private int     lonE6			= 0;
	private int     latE6			= 0;
	/**
	 * Zone radius in meters from the extras; 0 (add mode) makes setRadiusAndZoom derive the radius
	 * from the interval and transport choices.
	 */
	private short   zoneRadius		= 0;
	/**
	 * Codes 1, 2, 3, 5, 10 map to the interval radios and 1 to 4 to walk, bicycle, public, car;
	 * sendZoneCommand writes the same codes back.
	 */
	private byte    intervalCode	= 0;
	private byte    transportCode	= 0;

	private RadioGroup intervalGroup = null;
	private RadioGroup transportGroup = null;

	/**
	 * Passed to ReverseGeocodeThread as its marker type; nothing in this class changes it.
	 */
	private byte markerType = 1;
	private Marker marker = null;
	private Circle circle = null;

	/**
	 * True means the next radius bar change is applied with zoom adjustment; setRadiusAndZoom sets
	 * it false to skip one programmatic change.
	 */
	private boolean ignoreRadiusChange = true;

	/**
	 * Reused by applyRadiusZoom to measure the visible half-width; both are created in onCreate
	 * before any map callback can run.
	 */
	private Location leftCornerLocation = null;
	private Location centerLocation = null;


	/**
	 * Builds and sends packet 2910 with action 2 (add), 3 (modify) or 4 (delete). The big-endian
	 * body starts at offset 50: action at 50, loginSeq 51-54, zoneSeq 55-58, name 59-108, lon
	 * 109-112, lat 113-116, radius 117-118, interval 119, transport 120, four zero bytes 121-124,
	 * address length 125, address from 126. A 12-byte address therefore gives dataLen 138. The
	 * radius sent is the radius bar's progress, not zoneRadius.
	 */
	public void sendZoneCommand(byte action) {
		// zoneSeq > 0은 알림존 수정/삭제 모드, ==0 는 알림존 추가 모드
		TextView txtAddr = findViewById(R.id.txt_address);
		// The address is whatever txt_address holds when the dialog is confirmed, including any
		// reverse-geocode result and its "(G)"/"(K)" suffix.
		String addr = txtAddr.getText().toString();
		if(addr == null) addr = "";

		// 126 fixed bytes plus the address bytes in the platform default charset, the same
		// encoding that is written at 139.
		final short  dataLen	= (short)(126 + addr.getBytes().length);
		final short  packetId   = 2910;

		byte[]       data       = new byte[dataLen];
		Arrays.fill(data, (byte)0);
		ByteBuffer   bb         = ByteBuffer.wrap(data);
		String 		 txt		= null;

		// 데이타 시작 위치
		bb.position(50);
		bb.put(action);                         bb.putInt(config.loginSeq);	                        bb.putInt(zoneSeq);
		txt = ((EditText) findViewById(R.id.edit_name)).getText().toString();
		// The name slot holds 50 bytes, so a longer name is refused rather than overrunning it.
		if(txt.getBytes().length > 50) {
			Toast.makeText(this, getString(R.string.alimzonemap_alert_maxlen), Toast.LENGTH_SHORT).show();
			return;
		}
		// Padding the name to exactly 50 bytes keeps lonE6 at offset 109 whatever the name length;
		// a 10-byte name gets 40 zero bytes.
		bb.put(txt.getBytes());
		for(int i=0 ; i<50-txt.getBytes().length ; i++) bb.put((byte)0);  // 50 - NAME
		bb.putInt(lonE6);                       bb.putInt(latE6);
		bb.putShort((short)radiusSeekBar.getProgress());
		RadioButton rb = (RadioButton) findViewById(intervalGroup.getCheckedRadioButtonId());

		if(rb.getId() == R.id.radio_interv_1) 	 		{ bb.put((byte)1);	}
		else if(rb.getId() == R.id.radio_interv_2)		{ bb.put((byte)2);	}
		else if(rb.getId() == R.id.radio_interv_3)		{ bb.put((byte)3);	}
		else if(rb.getId() == R.id.radio_interv_5)		{ bb.put((byte)5);	}
		else if(rb.getId() == R.id.radio_interv_10)     { bb.put((byte)10); }

		rb = (RadioButton) findViewById(transportGroup.getCheckedRadioButtonId());
		if(rb.getId() == R.id.radio_trans_walk)         { bb.put((byte)1); 	}
		else if(rb.getId() == R.id.radio_trans_bicycle) { bb.put((byte)2); 	}
		else if(rb.getId() == R.id.radio_trans_public)  { bb.put((byte)3); 	}
		else if(rb.getId() == R.id.radio_trans_car)     { bb.put((byte)4); 	}

		// Four reserved zero bytes; the array is already zero-filled, but put is still needed to
		// move the position on to the length byte.
		bb.put((byte)0);                      bb.put((byte)0);	        bb.put((byte)0);  bb.put((byte)0);
		bb.put((byte)addr.getBytes().length);
		// An empty address writes only the zero length byte, which matches dataLen = 126.
		if(!addr.equals("")) bb.put(addr.getBytes());

		// Runs after the body is complete, so the header is built over the finished array and its
		// declared length.
		packetManager.makeHeader(this.config, data, dataLen, packetId, (byte)0);

		// SocketTask does the network work; the activity is passed as the PacketListener, so the
		// reply arrives in onPacketReceived.
		SocketTask sendPacketTask = new SocketTask(AlimZoneMapActivity.this, AlimZoneMapActivity.this,
				true, this.config, packetManager, data, this.config.minNo, false);
		sendPacketTask.execute();
	}

	// 반경값에 의한 확대축소
	// useZoom: -1 이면 줌 유지, 0 이면 반경에 맞춰 줌 조정, 그 외에는 해당 줌 적용
	public void applyRadiusZoom(int progress, float useZoom) {
		// The circle always takes the new radius, even when useZoom is -1 and the zoom is left
		// alone.
		circle.setRadius(progress);

		float currentZoom = map.getCameraPosition().zoom;
		float newZoom = 0;

		// Meters below 1000, otherwise km to one decimal: 1500 gives round(15.0)/10.0 = "1.5km",
		// and 1049 gives round(10.49)/10.0 = "1.0km".
		if(progress < 1000) radiusText.setText(""	+ progress 	  	 + "m");
		else                radiusText.setText(""	+ (Math.round(progress/1000f*10)/10.0)  + "km");

		if(useZoom == -1) {
			return;
		}
		else if(useZoom == 0) {
			// The distance from the view center to the west edge at the same latitude is the
			// visible half-width in meters, which the radius is compared with.
			VisibleRegion region = map.getProjection().getVisibleRegion();

			leftCornerLocation.setLatitude(region.latLngBounds.getCenter().latitude);
			leftCornerLocation.setLongitude(region.latLngBounds.southwest.longitude);
			centerLocation.setLatitude(region.latLngBounds.getCenter().latitude);
			centerLocation.setLongitude(region.latLngBounds.getCenter().longitude);

			lastDistance = centerLocation.distanceTo(leftCornerLocation);

			// A 0 result (for example before the map has a size) leaves newZoom at 0, so the
			// camera is not moved.
			if(lastDistance > 0) {
				// With a 400 m half-width, radius 500 exceeds it and radius 380 is 95%, so both
				// zoom out one level; radius 100 is 25% and zooms in one level; radius 200 is 50%,
				// sits in the 40-90% band and leaves newZoom 0.
				if(progress > lastDistance || (((float)progress / lastDistance) * 100 > 90)) {
					// 너무 줌이 커짐 - 반경을 넘었거나 90%를 초과
					newZoom = currentZoom - 1;
				} else if ((((float)progress / lastDistance) * 100) < 40) {
					// 너무 줌이 작아짐 40% 미만
					newZoom = currentZoom + 1;
				}

				// Limits the step to zoom levels 0-17.
				if(newZoom < 0) newZoom = 0;
				if(newZoom > 17) newZoom = 17;
			}
		}
		else {
			newZoom = useZoom;
		}

		// newZoom 0 means "no change" here, so a computed zoom of exactly 0 is never applied, and
		// an unchanged level skips the camera call.
		if(newZoom > 0 && newZoom != currentZoom) {
			map.moveCamera(CameraUpdateFactory.zoomTo(newZoom));
		}
	}

	// 반경과 확대축소 수준을 함께 설정
	public void setRadiusAndZoom(int userDefaultRadius, boolean useMyLoc) {
		int distance = userDefaultRadius;
		float zoom = 16f;

		if(distance == 0) {
			RadioButton rb = (RadioButton) findViewById(intervalGroup.getCheckedRadioButtonId());
			RadioButton transportRb = (RadioButton) findViewById(transportGroup.getCheckedRadioButtonId());

			if(rb.getId() == R.id.radio_interv_1) {
				distance = 1;
			} else if(rb.getId() == R.id.radio_interv_2) {
				distance = 2;
			} else if(rb.getId() == R.id.radio_interv_3) {
				distance = 3;
			} else if(rb.getId() == R.id.radio_interv_5) {
				distance = 5;
			} else if(rb.getId() == R.id.radio_interv_10) {
				distance = 10;
			}
			else {
				distance = 0;
			}

			if(transportRb.getId() == R.id.radio_trans_walk) {
				distance = distance * 70;
			} else if(transportRb.getId() == R.id.radio_trans_bicycle) {
				distance = distance * 200;
			} else if(transportRb.getId() == R.id.radio_trans_public) {
				distance = distance * 500;
			} else if(transportRb.getId() == R.id.radio_trans_car) {
				distance = distance * 1000;
			} else {
				distance = 0;
			}
		}

		// The bar tops out at 1000 and its value is what is saved, so a larger derived radius is
		// shown and zoomed as 1000.
		if(distance > 1000) distance = 1000;

		// 반경에 따른 줌
		if (distance < 150) {
			zoom = 17f;
		} else if (distance < 300) {
			zoom = 16f;
		} else if (distance < 610) {
			zoom = 15f;
		} else if (distance < 1200) {
			zoom = 14f;
		} else if (distance < 3000) {
			zoom = 13f;
		} else if (distance < 3100) {
			zoom = 12f;
		} else if (distance < 5200) {
			zoom = 11f;
		} else {
			zoom = 10f;
		}

		// Without a real location the camera keeps the wide overview zoom that populateViews
		// chose.
		if(!useMyLoc) zoom = -1f;
		applyRadiusZoom(distance, zoom);
		// The listener skips exactly one change while this flag is false and then sets it back to
		// true. The programmatic setProgress below therefore does not re-run applyRadiusZoom with
		// zoom adjustment over the zoom just chosen.
		// setProgress calls the listener only when the value changes, so the flag is cleared only
		// then, and the person's next step on the bar still counts.
		ignoreRadiusChange = (radiusSeekBar.getProgress() == distance);
		if(distance > 1000) radiusSeekBar.setProgress(1000);
		else  		        radiusSeekBar.setProgress(distance);
	}


	// 패킷매니저를 통해 전송요청된 패킷이 수신 처리된 결과를 통보받아 처리
	@Override
	public void onPacketReceived(int code, final byte[] data, final String msg) {
		String        logMsg      = "";

		if(code < 0)		{
			logMsg = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", code, msg);
			Toast.makeText(this, logMsg, Toast.LENGTH_LONG).show();
			logMessage(logMsg);

			// Codes -2 and -6 are shown and written to the app log, but not passed to AppUtils.log.
			if(code != -2 && code != -6) {
				AppUtils.log(this, "[W]" + "[AlimZoneMapActivity]" + logMsg, "");
			}

			return;
		}
		else {
			// 9: TR ID, 49: 응답 구분('E' 는 에러), 50~: 데이타
			ByteBuffer bb = ByteBuffer.wrap(data);
			// The TR ID at offset 9 echoes the request's packet id, so 2910 here is the answer to
			// sendZoneCommand.
			final short cmdTrId = bb.getShort(9);

			// 에러 발생시
			if(bb.get(49) == 'E')	{
				// Error body: code at 50, message length at 52, text from 54. The length is
				// clipped to what the array holds, so a 60-byte packet claiming 20 bytes reads
				// only 6, and a negative length reads none.
				short errCode = bb.getShort(50);
				short errLen  = bb.getShort(52);
				int msgLen = Math.max(0, Math.min(errLen, data.length - 54));
				logMsg = new String(data, 54, msgLen).trim() + "[" + errCode + "]";
				Toast.makeText(activityContext, logMsg, Toast.LENGTH_LONG).show();
				logMsg += "[TR:" + cmdTrId + "]";
				logMessage(logMsg);

				AppUtils.log(activityContext, "[E]" + "[AlimZoneMapActivity]" + logMsg, "");

				return;
			}

			switch(cmdTrId) {
				case 2910 :
					// The reply echoes the request action at 50 and a result at 51, where 1 means
					// success and any other value is shown as ERR.
					byte action = data[50];
					byte result = data[51];

					if     (action == 0x02) {   // 알림존 추가 결과
						if(result==0x01) {
							Toast.makeText(this, getString(R.string.alimzonemap_result_add_ok), Toast.LENGTH_LONG).show();
							// A successful add or delete closes the screen; a successful modify
							// keeps it open for more edits.
							finish();
						}
						else 			Toast.makeText(this, getString(R.string.alimzonemap_result_add_fail)+" ERR:"+result, Toast.LENGTH_LONG).show();
					}
					if(action == 0x03) {   // 알림존 수정 결과
						if(result==0x01) Toast.makeText(this, getString(R.string.alimzonemap_result_modify_ok), Toast.LENGTH_LONG).show();
						else			 Toast.makeText(this, getString(R.string.alimzonemap_result_modify_fail)+" ERR:"+result, Toast.LENGTH_LONG).show();
					}
					if(action == 0x04) {   // 알림존 삭제 결과
						if(result==0x01) {
							Toast.makeText(this, getString(R.string.alimzonemap_result_remove_ok), Toast.LENGTH_LONG).show();
							finish();
						}
						else 			Toast.makeText(this, getString(R.string.alimzonemap_result_remove_fail)+" ERR:"+result, Toast.LENGTH_LONG).show();
					}
					break;
			}
		}
	}


	@Override
	public void onMapReady(GoogleMap map) {
		int rc = 0;

		if(config.loadAll() < 0) {
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		}
		rc = packetManager.load();
		if(rc < 0) {
			Toast.makeText(this, getString(R.string.comm_err_packetman_load)+" ERR"+rc, Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			Intent intent = getIntent();
			if(intent != null) {
				Bundle bundle = intent.getExtras();
				if(bundle != null) {
					// Extra keys SEQ_ZONE, NAME, POSX (longitude), POSY (latitude), RADIUS
					// (short), INTERV and TRANS (bytes), and ADDR; a missing key leaves the
					// primitive default 0.
					zoneSeq = bundle.getInt("SEQ_ZONE");         zoneName = bundle.getString("NAME");	lonE6 = bundle.getInt("POSX");  latE6 = bundle.getInt("POSY");
					zoneRadius = bundle.getShort("RADIUS");      intervalCode = bundle.getByte("INTERV");
					transportCode = bundle.getByte("TRANS");     zoneAddress = bundle.getString("ADDR");
				}
			}
		} catch(Exception e) {}

		if(zoneName == null)	{	zoneName = "";		}
		if(zoneAddress == null) {   zoneAddress = ""; 	}

		this.map = map;
		this.map.setOnCameraMoveListener(this);
		this.map.setOnCameraIdleListener(this);

		radiusText = ((TextView) findViewById(R.id.txt_radius));
		findViewById(R.id.ico_back).setOnClickListener(this);
		findViewById(R.id.alim_zone_map_search).setOnClickListener(this);
		findViewById(R.id.alim_zone_map_add).setOnClickListener(this);
		findViewById(R.id.alim_zone_map_mod).setOnClickListener(this);
		findViewById(R.id.alim_zone_map_del).setOnClickListener(this);

		zoomSeekBar = findViewById(R.id.seekbar_zoom);
		// Progress is the zoom level times 100, so 2100 covers map zoom 0 to 21, and 1350 moves to
		// zoom 13.5.
		zoomSeekBar.setMax(2100);
		zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				double tRate = (double)progress * 1/100;
				map.moveCamera(CameraUpdateFactory.zoomTo((float)tRate));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				zoomTracking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				zoomTracking = false;
			}
		});
		((TextView) findViewById(R.id.btn_zoom_si)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The three preset buttons jump to zoom 13, 15 and 17; updateProgress belongs to
				// VerticalSeekBar and is used to show the new level on the bar.
				int progress = 1300;
				zoomSeekBar.updateProgress(progress);
				double tRate = (double)progress * 1/100;
				map.moveCamera(CameraUpdateFactory.zoomTo((float)tRate));
			}
		});
		((TextView) findViewById(R.id.btn_zoom_gu)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = 1500;
				zoomSeekBar.updateProgress(progress);
				double tRate = (double)progress * 1/100;
				map.moveCamera(CameraUpdateFactory.zoomTo((float)tRate));
			}
		});
		((TextView) findViewById(R.id.btn_zoom_dong)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = 1700;
				zoomSeekBar.updateProgress(progress);
				double tRate = (double)progress * 1/100;
				map.moveCamera(CameraUpdateFactory.zoomTo((float)tRate));
			}
		});
		((ImageView) findViewById(R.id.btn_zoom_plus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				float WorldZoomLevel = 21;
				float currentZoom = map.getCameraPosition().zoom;
				float newZoom = currentZoom + 1;
				if(newZoom > WorldZoomLevel) newZoom = WorldZoomLevel;
				// ceil keeps the bar in step with the camera: zoom 14.3 plus 1 gives 15.3 and
				// progress 1530, and the result is clamped to 21.
				zoomSeekBar.updateProgress((int) Math.ceil(newZoom * 100));
				map.moveCamera(CameraUpdateFactory.zoomTo(newZoom));
			}
		});
		((ImageView) findViewById(R.id.btn_zoom_minus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				float WorldZoomLevel = 0;
				float currentZoom = map.getCameraPosition().zoom;
				float newZoom = currentZoom - 1;
				if(newZoom < WorldZoomLevel) newZoom = WorldZoomLevel;
				zoomSeekBar.updateProgress((int) Math.ceil(newZoom * 100));
				map.moveCamera(CameraUpdateFactory.zoomTo(newZoom));
			}
		});

		radiusSeekBar = findViewById(R.id.seekbar_radius);
		// The radius bar is in meters, 0-1000, and its progress is the radius that sendZoneCommand
		// sends.
		radiusSeekBar.setMax(1000);
		radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A change from the person is applied with zoom adjustment (useZoom 0). Resetting
				// the flag to true afterwards means only one programmatic change is ever skipped.
				if(ignoreRadiusChange) {
					applyRadiusZoom(progress, 0);
				}
				ignoreRadiusChange = true;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});


		// 추가화면이면 기준좌표를 얻고 이를 중앙위치를 설정한다.
		// 수정화면이면 전달받은 좌표를 중앙위치로 설정한다.
		// 반경에 따른 확대축소 값을 조정한다.
		// 모든 설정값 표시를 한다. 이 중 이름과 타이틀은 인텐트 값에 따라 조정한다
		populateViews();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and before the crash handler is installed, as the first step
		// of the screen.
		AppUtils.init();

		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication)getApplicationContext()).crashHandler);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// requestWindowFeature has to come before setContentView, or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alim_zone_map);

		leftCornerLocation = new Location("MiddleLeftCornerLocation");
		centerLocation = new Location("center");

		messageHandler = new Handler(new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what) {
					case 10 :
						GeocodeResult geocodeResult = (GeocodeResult) msg.obj;

						// 현재 위치에 대한 주소 데이타 적용
						((TextView) findViewById(R.id.txt_address)).setText(
								!config.showUnit.equals("Y") ?
										geocodeResult.address :
										geocodeResult.kind == 1 ?
												geocodeResult.address + "(G)" :
												geocodeResult.address + "(K)");
						break;
				}

				return true;
			}
		});

		scrollView = (ScrollView) findViewById(R.id.scrl_main);
		ImageView transparent = (ImageView) findViewById(R.id.img_transparent);
		// The transparent image sits over the map inside the scroll view. On down and move it
		// stops the ScrollView from taking the gesture and leaves the event unconsumed, so the map
		// can pan. On up it lets the ScrollView intercept again.
		transparent.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						scrollView.requestDisallowInterceptTouchEvent(true);
						return false;
					case MotionEvent.ACTION_UP:
						scrollView.requestDisallowInterceptTouchEvent(false);
						return true;
					default:
						return true;
				}
			}
		});

		SupportMapFragment mapFragment =
				(SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.frgm_alimzonemap);
		// All map-dependent setup waits for the onMapReady callback.
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// 받은 메시지 출력
	public void logMessage(String msg) {
		GNaliApplication app = (GNaliApplication) activityContext.getApplicationContext();
		app.writeLog("[ALIMM]" + msg);
	}

	/**
	 * Called on every camera move, so the map center becomes the zone center. The int cast
	 * truncates toward zero: longitude 127.1234567 becomes 127123456.
	 */
	public void syncMarkerToCamera() {
		LatLng newPos = map.getCameraPosition().target;

		marker.setPosition(newPos);
		circle.setCenter(newPos);

		lonE6 = (int) (newPos.longitude * 1000000);
		latE6 = (int) (newPos.latitude * 1000000);
	}

	/**
	 * Sets the title and buttons for add mode (zoneSeq 0) or edit mode, restores the radios from
	 * the codes, and assigns intervalGroup and transportGroup, which setRadiusAndZoom and
	 * sendZoneCommand read. It then picks the start position from the extras, then the network
	 * location, then GPS, and finally a fixed coordinate shown at zoom 7. It also creates the
	 * marker and circle.
	 */
	public void populateViews() {
		RadioButton rb = null;
		TextView txtTitle = ((TextView) findViewById(R.id.txt_title));
		int id = 0;

		// 타이틀 및 설정값 표시
		if(zoneSeq == 0) {
			txtTitle.setText(getString(R.string.alimzonemap_txt_title1));
			id = R.id.alim_zone_map_add;
		}
		else  {
			txtTitle.setText(getString(R.string.alimzonemap_txt_title2));
			findViewById(R.id.alim_zone_map_mod).setVisibility(View.VISIBLE);
			id = R.id.alim_zone_map_del;
		}
		findViewById(id).setVisibility(View.VISIBLE);

		if(!zoneName.equals(""))                 ((EditText) findViewById(R.id.edit_name)).setText(zoneName);
		if(!zoneAddress.equals(""))              ((TextView) findViewById(R.id.txt_address)).setText(zoneAddress);

		if(intervalCode == 1)       	rb = (RadioButton) findViewById(R.id.radio_interv_1);
		else if(intervalCode == 2)  	rb = (RadioButton) findViewById(R.id.radio_interv_2);
		else if(intervalCode == 3)  	rb = (RadioButton) findViewById(R.id.radio_interv_3);
		else if(intervalCode == 5)      rb = (RadioButton) findViewById(R.id.radio_interv_5);
		else if(intervalCode == 10)     rb = (RadioButton) findViewById(R.id.radio_interv_10);
		if(rb != null) rb.setChecked(true);
		intervalGroup = ((RadioGroup) findViewById(R.id.radio_group_interv));
		((RadioButton) findViewById(R.id.radio_interv_1)).setOnClickListener(this);
		((RadioButton) findViewById(R.id.radio_interv_2)).setOnClickListener(this);
		((RadioButton) findViewById(R.id.radio_interv_3)).setOnClickListener(this);
		((RadioButton) findViewById(R.id.radio_interv_5)).setOnClickListener(this);
		((RadioButton) findViewById(R.id.radio_interv_10)).setOnClickListener(this);

		((RadioButton) findViewById(R.id.radio_trans_walk)).setOnClickListener(this);
		((RadioButton) findViewById(R.id.radio_trans_bicycle)).setOnClickListener(this);
		((RadioButton) findViewById(R.id.radio_trans_public)).setOnClickListener(this);
		((RadioButton) findViewById(R.id.radio_trans_car)).setOnClickListener(this);

		rb = null;
		if(transportCode == 1)      	rb = (RadioButton) findViewById(R.id.radio_trans_walk);
		else if(transportCode == 2)      rb = (RadioButton) findViewById(R.id.radio_trans_bicycle);
		else if(transportCode == 3)     rb = (RadioButton) findViewById(R.id.radio_trans_public);
		else if(transportCode == 4)     rb = (RadioButton) findViewById(R.id.radio_trans_car);
		if(rb != null) rb.setChecked(true);
		transportGroup = ((RadioGroup) findViewById(R.id.radio_group_trans));


		boolean useMyLoc = false;
		// A SecurityException, such as when location permission is not granted, is ignored and
		// leads to the next source.
		if(lonE6 == 0 || latE6 == 0) {
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			try {
				Location mLoc = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(mLoc != null) {
					lonE6 = (int)(mLoc.getLongitude()*1000000); latE6 = (int)(mLoc.getLatitude()*1000000);
				}
			} catch (SecurityException e) {}
		}
		if(lonE6 == 0 || latE6 == 0) {
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			try {
				Location mLoc = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(mLoc != null) {
					lonE6 = (int)(mLoc.getLongitude()*1000000); latE6 = (int)(mLoc.getLatitude()*1000000);
				}
			} catch (SecurityException e) {}
		}
		// useMyLoc becomes true whenever a position exists, including one from the extras, so edit
		// mode also gets the radius-based zoom.
		if(lonE6 == 0 || latE6 == 0) {
			lonE6 = 127895516;
			latE6 = 36648566;
		}
		else {
			useMyLoc = true;
		}

		float zoomScale_No_MyLoc = 7f;
		float zoomScale_MyLoc = 16f;
		float zoom = zoomScale_MyLoc;
		double lat, lon;

		if (!useMyLoc) {
			zoom = zoomScale_No_MyLoc;
		}

		lat = (double) latE6 / 1000000;
		lon = (double) lonE6 / 1000000;
		LatLng mPosition = new LatLng(lat, lon);

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(mPosition);
		markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
		markerOptions.title("");
		markerOptions.snippet("");
		// Marker and circle are created before the first moveCamera, because the camera listeners
		// already set both follow the center through them.
		marker = map.addMarker(markerOptions);


		int strokeColor = Color.argb(64, 253, 133, 133);
		Circle circle = map.addCircle(new CircleOptions()
				.center(mPosition)
				.radius(zoneRadius)                 //radius in meters
				.strokeColor(strokeColor)
				.fillColor(Color.argb(20, 50, 50, 50)));
		this.circle = circle;
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(mPosition, zoom));

		// In add mode zoneRadius is 0, so the radius is derived from the restored or default radio
		// choices.
		setRadiusAndZoom(zoneRadius, useMyLoc);

		// 좌측의 줌 컨트롤 값 Seekbar에 반영
		float zoomLevel = map.getCameraPosition().zoom;
		// Matches the zoom bar to the zoom chosen by setRadiusAndZoom, as progress = ceil(zoom *
		// 100).
		int progress = (int) Math.ceil((double)zoomLevel*100);
		zoomSeekBar.updateProgress(progress);
	}


	// 입력받은 키워드에 의한 검색 수행
	public void searchAddress() {
		EditText editSearch = ((EditText) findViewById(R.id.edit_search));
		String keywords = editSearch.getText().toString();

		if (keywords.equals("")) {
			Toast.makeText(AlimZoneMapActivity.this, getString(R.string.alimzonemap_alert_inputkeywords), Toast.LENGTH_SHORT).show();
			findViewById(R.id.edit_search).requestFocus();
			return;
		} else {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
		}

		Geocoder coder = new Geocoder(this);
		List<Address> address;

		try {
			// Only the first match is used. Animating the camera there also moves the marker,
			// circle and lonE6/latE6 through onCameraMove.
			address = coder.getFromLocationName(keywords, 1);
			if (address != null && address.size() > 0) {
				Address location = address.get(0);
				LatLng p = new LatLng(location.getLatitude(), location.getLongitude());
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(p, 16f));
			} else {
				Toast.makeText(this, String.format(getString(R.string.alimzonemap_alert_notfound), keywords), Toast.LENGTH_SHORT).show();
			}
		} catch (IOException error) {
			Toast.makeText(this, getString(R.string.alimzonemap_alert_errfound) + " ERR[" + error.getLocalizedMessage() + "]", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onCameraMove() {
		syncMarkerToCamera();
	}

	@Override
	public void onCameraIdle() {
		// Skipped during a drag so the bar does not jump while it is being moved.
		if(zoomTracking == false) {
			float zoomLevel = map.getCameraPosition().zoom;
			int progress = (int) Math.ceil((double)zoomLevel*100);
			zoomSeekBar.updateProgress(progress);
		}
	}

	@Override
	public void onClick(View v) {
		// Each button is found again and compared by identity with the clicked view.
		if(v==findViewById(R.id.alim_zone_map_search)) {
			searchAddress();
		}
		// [뒤로가기]
		else if(v==findViewById(R.id.ico_back)) {
			finish();
		}
		// 알림 간격/이동수단 선택 시
		else if(v==findViewById(R.id.radio_interv_1) || v==findViewById(R.id.radio_interv_2) || v==findViewById(R.id.radio_interv_3) || v==findViewById(R.id.radio_interv_5)
				|| v==findViewById(R.id.radio_interv_10)	|| v==findViewById(R.id.radio_trans_walk) ||  v==findViewById(R.id.radio_trans_bicycle)
				|| v==findViewById(R.id.radio_trans_public) || v==findViewById(R.id.radio_trans_car)
		) {
			// A radio click throws away any hand-set radius and recomputes it from the interval
			// and transport choices, with zoom adjustment.
			setRadiusAndZoom(0, true);
		}
		// [등록]
		else if(v==findViewById(R.id.alim_zone_map_add)) {
			String name = ((EditText) findViewById(R.id.edit_name)).getText().toString();

			// 추가모드에서 지도 중앙 주소에 대한 주소변환
			if(lonE6 != 0 && latE6 != 0) {
				TextView txtAddr = ((TextView) findViewById(R.id.txt_address));		txtAddr.setText("");
				// Started before the name check, so the address refreshes even when the name is
				// missing. Its result replaces the cleared text later through messageHandler.
				new ReverseGeocodeThread(activityContext, messageHandler, markerType, 0,  lonE6,  latE6,   0).start();
			}

			if(name == null || name.equals("")) {
				Toast.makeText(this, getString(R.string.alimzonemap_alert_inputname), Toast.LENGTH_SHORT).show();
				return;
			}

			dialog = new MessageDialog(this);
			dialog.setTitle(getString(R.string.alimzonemap_diag_add_title));
			dialog.setMessage(String.format(getString(R.string.alimzonemap_diag_add_content), name));
			dialog.setNegativeButton(getString(R.string.alimzonemap_diag_cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.setPositiveButton(getString(R.string.alimzonemap_diag_regist), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Action 2 adds a zone; zoneSeq stays 0 in this mode.
					sendZoneCommand((byte)2);
				}
			});
			dialog.show();
		}
		// [수정]
		else if(v==findViewById(R.id.alim_zone_map_mod)) {
			String name = ((EditText) findViewById(R.id.edit_name)).getText().toString();

			// 수정모드에서 지도 중앙 주소에 대한 주소변환
			if(lonE6 != 0 && latE6 != 0) {
				TextView txtAddr = ((TextView) findViewById(R.id.txt_address));		txtAddr.setText("");
				new ReverseGeocodeThread(activityContext, messageHandler, markerType, 0,  lonE6,  latE6,   0).start();
			}

			if(name == null || name.equals("")) {
				Toast.makeText(this, getString(R.string.alimzonemap_alert_inputname), Toast.LENGTH_SHORT).show();
				return;
			}

			dialog = new MessageDialog(this);
			dialog.setTitle(getString(R.string.alimzonemap_diag_modify_title));
			dialog.setMessage(String.format(getString(R.string.alimzonemap_diag_modify_content), name));
			dialog.setNegativeButton(getString(R.string.alimzonemap_diag_cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.setPositiveButton(getString(R.string.alimzonemap_diag_modify), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Action 3 modifies the zone identified by zoneSeq, with the current center,
					// radius, choices and address.
					sendZoneCommand((byte)3);
				}
			});
			dialog.show();
		}
		// [삭제]
		else if(v==findViewById(R.id.alim_zone_map_del)) {
			String name = ((EditText) findViewById(R.id.edit_name)).getText().toString();
			// Delete starts no reverse geocode, but it still needs a non-empty name before asking
			// for confirmation.
			if(name == null || name.equals("")) {
				Toast.makeText(this, getString(R.string.alimzonemap_alert_inputname), Toast.LENGTH_SHORT).show();
				return;
			}

			dialog = new MessageDialog(this);
			dialog.setTitle(getString(R.string.alimzonemap_diag_remove_title));
			dialog.setMessage(String.format(getString(R.string.alimzonemap_diag_remove_content), name));
			dialog.setNegativeButton(getString(R.string.alimzonemap_diag_cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.setPositiveButton(getString(R.string.alimzonemap_diag_remove), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Action 4 deletes; a successful reply closes the screen in onPacketReceived.
					sendZoneCommand((byte)4);
				}
			});
			dialog.show();
		}
	}
}
