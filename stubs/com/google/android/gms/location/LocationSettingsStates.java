// Stand-in for com.google.android.gms.location.LocationSettingsStates of Google Play services'
// location API (play-services-location). Written from the callers in this project: which platform
// providers exist and are switched on, as the stand-in SettingsClient read them.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    private final boolean gpsPresent;
    private final boolean gpsUsable;
    private final boolean networkPresent;
    private final boolean networkUsable;

    LocationSettingsStates(boolean gpsPresent, boolean gpsUsable, boolean networkPresent, boolean networkUsable) {
        this.gpsPresent = gpsPresent;
        this.gpsUsable = gpsUsable;
        this.networkPresent = networkPresent;
        this.networkUsable = networkUsable;
    }

    public boolean isGpsPresent() {
        return gpsPresent;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }

    public boolean isNetworkLocationPresent() {
        return networkPresent;
    }

    public boolean isNetworkLocationUsable() {
        return networkUsable;
    }

    public boolean isLocationUsable() {
        return gpsUsable || networkUsable;
    }
}
