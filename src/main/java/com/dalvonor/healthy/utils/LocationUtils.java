/*
 * Builds AMap location clients set for one high-accuracy fix with address, and runs the permission
 * request that starts such a fix. Each successful fix is written through SharedPreferencesUtils
 * and announced with GetLocationSuccessBrocast; these are the only ways the result leaves the
 * listener. accessPermissionsGetLocations asks through HiPermission for location and storage
 * access and, in its onFinish callback, enables Bluetooth and starts a new client.
 */
package com.dalvonor.healthy.utils;

import android.Manifest;
import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.clj.fastble.BleManager;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.hipermission.HiPermission;
import com.dalvonor.healthy.hipermission.PermissionCallback;
import com.dalvonor.healthy.hipermission.PermissionItem;

import java.util.ArrayList;
import java.util.List;

public class LocationUtils {

    /**
     * 初始化定位
     */
    public static AMapLocationClient getLocationClient(Context context){
        // Each fix overwrites the stored coordinates and address, then sends
        // GetLocationSuccessBrocast; a failed request (non-zero error code) leaves them and sends
        // nothing. String.valueOf turns a null province, city or address into the text "null".
        AMapLocationListener mlocationListener=new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation.getErrorCode() != 0) {
                    return;
                }
                // A new SharedPreferencesUtils is built for each fix, using the context captured
                // from getLocationClient's argument.
                SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(context);
                sharedPreferencesUtils.saveLongitude(String.valueOf(aMapLocation.getLongitude()));
                sharedPreferencesUtils.saveLatitude(String.valueOf(aMapLocation.getLatitude()));
                sharedPreferencesUtils.saveProvince(String.valueOf(aMapLocation.getProvince()));
                sharedPreferencesUtils.savetCity(String.valueOf(aMapLocation.getCity()));
                sharedPreferencesUtils.savetAddress(String.valueOf(aMapLocation.getAddress()));
                //发送定位成功的广播
                BroadcastUtil.sendBrocast(context,BroadcastUtil.GetLocationSuccessBrocast);
            }
        };
//初始化client
        AMapLocationClient locationClient = new AMapLocationClient(context);
        locationClient.setLocationListener(mlocationListener);
//设置定位参数
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//高精度定位
        locationOption.setOnceLocation(true);//只定位一次
        locationOption.setOnceLocationLatest(true);//单次定位最新
        locationOption.setInterval(1000);//间隔1000毫秒，只在连续定位情况下起作用
        locationOption.setNeedAddress(true);//返回结果中包含当前地址信息。
        locationOption.setMockEnable(true);//允许模拟手机位置
        locationOption.setHttpTimeOut(20000);//设置网络请求超时时间
        locationOption.setLocationCacheEnable(false);//关闭定位缓存
// 设置定位参数
        locationClient.setLocationOption(locationOption);
        // The client comes back configured but not started; startLocation must be called on it
        // before any fix arrives.
        return locationClient;
    }

    /**
     * 获取定位相关的权限
     */
    public static void accessPermissionsGetLocations(final Context context){
        List<PermissionItem> permissionItems = new ArrayList<PermissionItem>();
        // Asks for fine location and external-storage write together, each shown with its own
        // string label and the same icon.
        permissionItems.add(new PermissionItem(Manifest.permission.ACCESS_FINE_LOCATION, context.getString(R.string.location), R.mipmap.img_permission));
        permissionItems.add(new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getString(R.string.read_and_write), R.mipmap.img_permission));
        HiPermission.create(context)
                .permissions(permissionItems)
                .checkMutiPermission(new PermissionCallback() {
                    // onClose, onDeny and onGuarantee do nothing, so location starts only through
                    // onFinish.
                    @Override
                    public void onClose() {

                    }

                    @Override
                    public void onFinish() {
                        // enableBluetooth on FastBle's BleManager singleton runs first; then a new
                        // one-shot client is built and started, so each onFinish call starts a
                        // separate client.
                        BleManager.getInstance().enableBluetooth();
                        LocationUtils.getLocationClient(context).startLocation();
                    }

                    @Override
                    public void onDeny(String permission, int position) {

                    }

                    @Override
                    public void onGuarantee(String permission, int position) {

                    }
                });

    }


}
