/*
 * Fetches the firmware package and shows what it contains. A download click builds the URL from
 * GeneralHttpConnector.baseURL and the zip name, wipes the ota directory, shows a loading dialog
 * and starts DownLoadAndDecZipUtil. The outcome arrives as one of two broadcasts caught by
 * OtaBroadcastReceiver, which is registered in onCreate and unregistered in onDestroy. On success
 * the zip is extracted into the same directory and each extracted file is listed by its path
 * relative to that directory, sorted. On failure a message appears in the status text and as a
 * toast.
 */
package com.dalvonor.healthy.dfu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.DownLoadAndDecZipUtil;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.views.MySomeDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 固件包：从服务器下载ota.zip到ota目录（先清空该目录），下载成功后解压到同一目录并列出解压出的文件
 */
public class DfuActivity extends AppCompatActivity implements View.OnClickListener {
    private Context mContext;
    private TextView tv_state;
    private ListView listview_files;
    private AlertDialog loadingDialog;
    /**
     * A new instance is created on each download click, and unzipAndShowFiles uses the one from
     * the latest click.
     */
    private DownLoadAndDecZipUtil downLoadAndDecZipUtil;
    private OtaBroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);
        getSupportActionBar().hide();
        mContext = this;
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.screens_firmware_package);
        tv_state = (TextView) findViewById(R.id.tv_state);
        listview_files = (ListView) findViewById(R.id.listview_files);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_download).setOnClickListener(this);
        receiver = new OtaBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastUtil.DownloadOtaZipSuccessBrocast);
        filter.addAction(BroadcastUtil.DownloadOtaZipFailBrocast);
        // This receives both download outcomes, and the registration is paired with
        // unregisterReceiver in onDestroy.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_download:
                String otaPath = DownLoadAndDecZipUtil.getSaveZipPath(mContext);
                String zipName = DownLoadAndDecZipUtil.getZipFileName();
                // The remote file is baseURL + "files/" + zip name, and it is saved in the ota
                // directory under the same name.
                downLoadAndDecZipUtil = new DownLoadAndDecZipUtil(mContext, GeneralHttpConnector.baseURL + "files/" + zipName, otaPath + zipName);
                // 清掉上一次的固件包和解压出的文件
                downLoadAndDecZipUtil.deleteDir(new File(otaPath));
                // The old status and file list are cleared before the new download starts.
                tv_state.setText("");
                listview_files.setAdapter(null);
                // The receiver dismisses this dialog whichever broadcast arrives.
                loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.screens_downloading_firmware_package), true, false);
                loadingDialog.show();
                // This call returns before the download finishes, and the result comes back only
                // through the broadcasts.
                downLoadAndDecZipUtil.execute();
                break;
        }
    }

    /**
     * Runs on the success broadcast, extracting into otaDir and then listing it. On IOException it
     * shows the message and leaves the list empty.
     */
    private void unzipAndShowFiles() {
        File otaDir = new File(DownLoadAndDecZipUtil.getSaveZipPath(mContext));
        try {
            downLoadAndDecZipUtil.upZipFile(new File(otaDir, DownLoadAndDecZipUtil.getZipFileName()), otaDir.getPath() + "/");
        } catch (IOException e) {
            tv_state.setText(getString(R.string.screens_unzip_firmware_package_failed) + e.getMessage());
            return;
        }
        ArrayList<String> names = new ArrayList<>();
        listFiles(otaDir, "", names);
        // The downloaded zip sits at the top of otaDir, so its relative name equals the zip name
        // and it is taken out of the list. Only the first match is removed. For example, a
        // directory holding the zip, a.bin and fw/b.dat gives ["a.bin", "fw/b.dat"].
        names.remove(DownLoadAndDecZipUtil.getZipFileName());
        Collections.sort(names);
        listview_files.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, names));
    }

    /**
     * 把dir下所有文件的相对路径加入names
     */
    private void listFiles(File dir, String prefix, ArrayList<String> names) {
        File[] files = dir.listFiles();
        // File.listFiles returns null when dir is not a directory or cannot be read, and that
        // branch then adds nothing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Subdirectory names become a prefix ending in "/", so nested files appear as
                // "fw/b.dat" and directories themselves are never added.
                listFiles(file, prefix + file.getName() + "/", names);
            } else {
                names.add(prefix + file.getName());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy runs.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private class OtaBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Any action other than the success one is handled as a failure, and the filter admits
            // only the two.
            if (BroadcastUtil.DownloadOtaZipSuccessBrocast.equals(intent.getAction())) {
                unzipAndShowFiles();
            } else {
                tv_state.setText(R.string.screens_download_firmware_package_failed);
                MyToaskUtils.showCenterToask(mContext, getString(R.string.screens_download_firmware_package_failed));
            }
        }
    }
}
