/*
 * Stand-in written for this project: replaces the AMap location SDK's result class
 * com.amap.api.location.AMapLocation. A fix from Android's LocationManager plus the province, city
 * and address that android.location.Geocoder gave for it ("" when none was found).
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    String province = "";
    String city = "";
    String address = "";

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
}
