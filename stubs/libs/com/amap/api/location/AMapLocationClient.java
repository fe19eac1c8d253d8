/*
 * Stand-in written for this project: replaces the AMap location SDK's client
 * com.amap.api.location.AMapLocationClient. startLocation asks Android's LocationManager for a GPS
 * fix (one fix in one-shot mode, else updates at the set interval); with needAddress the fix is
 * reverse-geocoded with android.location.Geocoder on a worker thread; the listener is called on the
 * main thread. Without the location permission it delivers, as the SDK does, a result with error
 * code 12 and no place instead.
 */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class AMapLocationClient {
    private final Context context;
    private final Geocoder geocoder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location fix) {
            deliver(fix);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        this.geocoder = new Geocoder(this.context);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AMapLocation failed = new AMapLocation(new Location(LocationManager.GPS_PROVIDER));
            failed.errorCode = 12;
            post(failed);
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is asked for a fix, and the location mode is never read; the AMap
        // SDK in high-accuracy mode also locates by network.
        if (option.onceLocation) {
            manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, fixListener, Looper.getMainLooper());
        } else {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.interval, 0, fixListener, Looper.getMainLooper());
        }
    }

    private void deliver(Location fix) {
        final AMapLocation location = new AMapLocation(fix);
        if (!option.needAddress) {
            post(location);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> found = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (found != null && !found.isEmpty()) {
                        Address a = found.get(0);
                        location.province = a.getAdminArea() == null ? "" : a.getAdminArea();
                        location.city = a.getLocality() == null ? "" : a.getLocality();
                        location.address = a.getMaxAddressLineIndex() < 0 ? "" : a.getAddressLine(0);
                    }
                } catch (Exception e) {
                    Log.e("AMapLocationClient", "geocoding failed: " + e.getMessage());
                }
                post(location);
            }
        }).start();
    }

    private void post(final AMapLocation location) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }
}
