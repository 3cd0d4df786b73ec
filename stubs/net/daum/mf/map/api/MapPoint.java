// Stand-in for net.daum.mf.map.api.MapPoint of the Kakao (Daum) Map SDK for Android, which is not
// served from a public repository. Written from the callers in this project: a point by WGS84
// latitude and longitude (the stand-in MapReverseGeoCoder reads no coordinates, so none are kept).
package net.daum.mf.map.api;

public class MapPoint {
    private MapPoint() {
    }

    public static MapPoint mapPointWithGeoCoord(double latitude, double longitude) {
        return new MapPoint();
    }
}
