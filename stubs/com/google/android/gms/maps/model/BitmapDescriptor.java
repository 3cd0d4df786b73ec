// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps, a renderer): a marker's look.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
