// Stand-in for net.daum.mf.map.api.MapPoint of the Kakao (Daum) Map SDK for Android, which is not
// served from a public repository. Written from the callers in this project: a point by WGS84
// latitude and longitude.
package net.daum.mf.map.api;

public class MapPoint {
    final double latitude, longitude;

    private MapPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static MapPoint mapPointWithGeoCoord(double latitude, double longitude) {
        return new MapPoint(latitude, longitude);
    }
}
