// Stand-in for com.google.android.gms.location.LocationRequest of Google Play services' location
// API (play-services-location 21), whose fused provider runs inside Google Play services, missing
// here. Written from the callers in this project: a request of the Builder's default, balanced-power
// priority, which the stand-in SettingsClient serves with the platform's network location.
package com.google.android.gms.location;

public final class LocationRequest {
    private LocationRequest() {
    }

    public static final class Builder {
        public Builder(long intervalMillis) {
        }

        public LocationRequest build() {
            return new LocationRequest();
        }
    }
}
