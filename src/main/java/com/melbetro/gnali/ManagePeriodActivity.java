package com.melbetro.gnali;

public class ManagePeriodActivity extends WebPageActivity {
	/** The page lists the asking account's reporters: IMEI and MIN tell who asks, as CustomerActivity sends them. */
	@Override
	String query() {
		return "?IMEI=" + config.imei + "&MIN=" + config.minNo;
	}
}
