package com.melbetro.gnali;

/** An address that ReverseGeocodeThread found; kind 1 = the platform Geocoder, 2 = the Kakao address service. */
public class GeocodeResult {
	public String address;
	public int kind;

	public GeocodeResult(String address, int kind) {
		this.address = address;
		this.kind = kind;
	}
}
