/*
 * Stand-in written for this project: replaces the AMap location SDK's listener interface
 * com.amap.api.location.AMapLocationListener (the real SDK fills the address only from AMap's own
 * network service, which can't be reached here).
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
