/*
 * Collects the action strings that parts of the app use to signal one another, plus helpers to
 * send and receive them. Senders build an Intent that holds only an action, optionally with two
 * string extras, and broadcast it through the given Context. Receivers for these actions are
 * registered through registerAppReceiver, which chooses the registration call by SDK level. The
 * last helper asks the media scanner to index one file.
 */
package com.dalvonor.healthy.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import java.io.File;

/**
 *
 * 广播的工具类
 *
 */

public class BroadcastUtil {

    /**
     * Receivers match on the exact string value, so listeners should use these constants rather
     * than retyped text. Most values carry the com.dalvonor.healthy. prefix; SendOrReceiverTemper
     * and CloseUnitDialog do not, and SendOrReceiverTemptureBroadcast's value differs from its
     * field name.
     */
    public static final String ConnectFailBroadcast = "com.dalvonor.healthy.ConnectFailBroadcast"; //连接失败的广播
    public static final String ConnectSuccessBroadcast = "com.dalvonor.healthy.ConnectSuccessBroadcast"; //连接成功的广播
    public static final String InsertDeviceDbBroadcast = "com.dalvonor.healthy.InsertDeviceDbBroadcast"; //保存设备到数据库的广播
    public static final String DownloadOtaZipSuccessBrocast = "com.dalvonor.healthy.DownloadOtaZipSuccessBrocast"; //下载ota压缩包成功
    public static final String DownloadOtaZipFailBrocast = "com.dalvonor.healthy.DownloadOtaZipFailBrocast"; //下载OTA压缩包失败
    public static final String SetDeviceCentigradeSuccessBroadcast = "com.dalvonor.healthy.SetDeviceCentigradeSuccessBroadcast"; //设置耳温枪单位为摄氏度的广播
    public static final String SetDeviceFahrenheitSuccessBroadcast = "com.dalvonor.healthy.SetDeviceFahrenheitSuccessBroadcast"; //设置耳温枪单位为华氏度的广播
    public static final String SetDeviceCenOrFahFailedBroadcast = "com.dalvonor.healthy.SetDeviceCenOrFahFailedBroadcast"; //设置耳温枪摄氏度或华氏度失败的广播
    public static final String DeleteDeviceSuccessBroadcast = "com.dalvonor.healthy.DeleteDeviceSuccessBroadcast"; //删除设备成功后的广播
    public static final String InstallApkBrocast = "com.dalvonor.healthy.InstallApkBrocast"; //安装apk的广播
    public static final String SendAutoShutdownOrderSuccessBrocast = "com.dalvonor.healthy.SendAutoShutdownOrderSuccessBrocast"; //发送自动关机的命令成功
    public static final String GetLocationSuccessBrocast = "com.dalvonor.healthy.GetLocationSuccessBrocast"; //定位成功的广播
    public static final String SendOrReceiverTemptureBroadcast = "com.dalvonor.healthy.SendOrReceiverTempture"; //发送或接收体温的广播
    public static final String ShowRemindShutdownDialogBrocast = "com.dalvonor.healthy.ShowRemindShutdownDialogBrocast"; //发送提醒关机的提示信息
    public static final String GetDeviceBatteryLevelBroadcast = "com.dalvonor.healthy.GetDeviceBatteryLevelBroadcast"; //读取设备电量的广播
    public static final String ChangePagerIndexBroadcast = "com.dalvonor.healthy.ChangePagerIndexBroadcast"; //改变viewpager的index值的广播
    public static final String DisConnectDeviceBroadcast = "com.dalvonor.healthy.DisConnectDeviceBroadcast"; //断开已连接的设备的广播
    public static final String RenameConnectDeviceSuccessBroadcast = "com.dalvonor.healthy.RenameConnectDeviceSuccessBroadcast"; //修改已连接设备的昵称成功的广播
    public static final String ChangeTemperatureNumberBroadcast = "com.dalvonor.healthy.changeTemperatureNumber"; //修改温度数值的广播
    public static final String SendOrReceiverTemper = "SendOrReceiverTemper"; //接收或发送体温的统一的广播
    public static final String CloseUnitDialog = "CloseUnitDialog"; //关闭体温单位选择框
    public static final String AddFamilySuccessBroadcast = "com.dalvonor.healthy.AddFamilySuccessBroadcast"; //添加家庭成功的广播
    public static final String DeleteFamilySuccessBroadcast = "com.dalvonor.healthy.DeleteFamilySuccessBroadcast"; //删除家庭成功的广播
    public static final String UpdateFamilySuccessBroadcast = "com.dalvonor.healthy.UpdateFamilySuccessBroadcast"; //更新家庭成功的广播
    public static final String DownloadFamilyFinishBroadcast = "com.dalvonor.healthy.DownloadFamilyFinishBroadcast"; //从服务器下载家庭信息成功的广播

    /**
     * Registers a receiver that takes this app's broadcasts alone: not exported from Android 13 on,
     * before it behind the signature permission that the manifest declares and the app holds.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter){
        // From Android 13 (API 33, TIRAMISU) a dynamically registered receiver must state whether
        // other apps may send to it; RECEIVER_NOT_EXPORTED keeps it to broadcasts from this app
        // and the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Earlier versions take no export flag, so the receiver is registered with a required
            // sender permission instead; the null scheduler makes onReceive run on the main
            // thread.
            context.registerReceiver(receiver, filter, "com.dalvonor.healthy.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * 发送广播
     * @param context 上下文
     * @param action 广播的持有者
     */
    public static void sendBrocast(Context context,String action){
        // The intent names no package or component, so it reaches receivers by action alone and
        // carries no extras.
        Intent intent=new Intent();
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    /**
     * 携带额外的参数发送广播
     * @param context 上下文
     * @param action 广播的持有者
     * @param tag1 标记1
     * @param value1 数据值1
     * @param tag2 标记2
     * @param value2 数据值2
     */
    public static void sendBrocastPutValue(Context context, String action, String tag1, String value1, String tag2, String value2){
        // Both extras are strings; if tag1 equals tag2, the second putExtra overwrites the first
        // and the receiver sees only value2.
        Intent intent=new Intent();
        intent.putExtra(tag1,value1);
        intent.putExtra(tag2,value2);
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    /**
     * 通知系统媒体库扫描文件
     * @param context 上下文
     * @param filePath 文件路径
     */
    public static void sendRefreshBroadcast(Context context,String filePath){
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(filePath));
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

}
