// Stand-in for com.google.android.gms.location.LocationServices of Google Play services' location
// API (play-services-location). Written from the callers in this project.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
