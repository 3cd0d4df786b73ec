package com.melbetro.gnali;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;

import net.daum.mf.map.api.MapPoint;
import net.daum.mf.map.api.MapReverseGeoCoder;

import java.util.List;

/**
 * Looks up the address of a point (degrees x 1e6) off the main thread and posts it to the handler as
 * what=10 with a GeocodeResult: the Kakao address service when USEKAKAOADDR is Y, else the platform
 * Geocoder. Nothing is posted when no address is found.
 */
public class ReverseGeocodeThread extends Thread {
	private final Context context;
	private final Handler handler;
	private final double lon, lat;

	public ReverseGeocodeThread(Context context, Handler handler, byte markerType, int index, int lonE6, int latE6, int tag) {
		this.context = context;
		this.handler = handler;
		this.lon = lonE6 / 1000000.0;
		this.lat = latE6 / 1000000.0;
	}

	@Override
	public void run() {
		ConfigStore config = new ConfigStore(context);
		boolean useKakao = config.loadAll() >= 0 && config.useKakaoAddr.equals("Y");
		GeocodeResult result = new GeocodeResult(null, useKakao ? 2 : 1);
		try {
			if(useKakao) {
				result.address = MapReverseGeoCoder.findAddressForMapPointSync(context.getString(R.string.kakao_native_key),
						MapPoint.mapPointWithGeoCoord(lat, lon), MapReverseGeoCoder.AddressType.FullAddress);
			}
			else {
				List<Address> list = new Geocoder(context).getFromLocation(lat, lon, 1);
				if(list != null && !list.isEmpty()) result.address = list.get(0).getAddressLine(0);
			}
		} catch(Exception e) {
			AppUtils.log(context, "[W][ReverseGeocodeThread]" + e, "");
		}
		if(result.address != null) handler.obtainMessage(10, result).sendToTarget();
	}
}
