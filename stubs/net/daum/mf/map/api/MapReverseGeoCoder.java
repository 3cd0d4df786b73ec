// Stand-in for net.daum.mf.map.api.MapReverseGeoCoder of the Kakao (Daum) Map SDK for Android,
// whose address service runs on Kakao's servers, missing here. Like the sign-in stand-ins it
// answers only what a test sets (setTestAddress); otherwise it finds no address (null).
package net.daum.mf.map.api;

public class MapReverseGeoCoder {
    public enum AddressType { ShortAddress, FullAddress }

    private static volatile String testAddress;

    /** Test hook: the address every lookup answers (null: none found). */
    public static void setTestAddress(String address) {
        testAddress = address;
    }

    public static String findAddressForMapPointSync(String openAPIKey, MapPoint mapPoint, AddressType addressType) {
        return mapPoint == null ? null : testAddress;
    }
}
