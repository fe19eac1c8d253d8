/*
 * Stand-in written for this project: replaces the AMap location SDK's result class
 * com.amap.api.location.AMapLocation. A fix from Android's LocationManager plus the province, city
 * and address that android.location.Geocoder gave for it ("" when none was found). getErrorCode is 0
 * for a fix; a failed request comes as a result without a place and a non-zero code, as in the SDK.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    String province = "";
    String city = "";
    String address = "";
    int errorCode;

    AMapLocation(Location fix) {
        super(fix);
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
