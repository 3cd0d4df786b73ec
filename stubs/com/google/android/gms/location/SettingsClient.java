// Stand-in for com.google.android.gms.location.SettingsClient of Google Play services' location API
// (play-services-location), which asks Google Play services (missing here) about the device's
// location settings. Written from the callers in this project: it answers from the platform
// LocationManager. The requests (all of the balanced-power priority) need network location: when
// it is on, or there is no request, the Task succeeds; when it exists but is off, it fails with a
// ResolvableApiException (RESOLUTION_REQUIRED) whose resolution opens the location settings; when
// it does not exist, with an ApiException (SETTINGS_CHANGE_UNAVAILABLE).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class SettingsClient {
    /** LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE of the real library. */
    private static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            source.setException(new ApiException(new Status(SETTINGS_CHANGE_UNAVAILABLE,
                    "Location settings can't be changed to meet the requirements.")));
        } else if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            PendingIntent resolution = PendingIntent.getActivity(context, 0, settings,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            source.setException(new ResolvableApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED,
                    "Location settings are not satisfied; the user can change them.", resolution)));
        } else {
            source.setResult(new LocationSettingsResponse());
        }
        return source.getTask();
    }
}
