// Stand-in for com.google.android.gms.location.LocationSettingsResponse of Google Play services'
// location API (play-services-location). Written from the callers in this project: the answer of a
// successful settings check.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
