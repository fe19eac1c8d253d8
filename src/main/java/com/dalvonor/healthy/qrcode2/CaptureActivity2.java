/*
 * Scans a code with the back camera. The camera opens only when both the preview surface exists
 * and the CAMERA permission is granted, so surfaceCreated and the permission result both funnel
 * into startCamera, which opens the camera on whichever call finds everything ready. Frames are
 * requested one at a time: each preview frame is decoded with zxing, and a failed decode re-arms
 * the one-shot callback for the next frame. Destroying the surface releases the camera, and
 * recreating it reopens the camera.
 */
package com.dalvonor.healthy.qrcode2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫描设备二维码：相机预览的每一帧交给zxing识别，识别出的文字以extra "SCAN_RESULT"返回（RESULT_OK）；
 * 返回键或左上角返回为RESULT_CANCELED。
 */
public class CaptureActivity2 extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Null whenever the camera is not open; startCamera and releaseCamera use this to avoid
     * opening twice or releasing twice.
     */
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * Set by the surface callbacks; startCamera refuses to open while it is false, because
     * setPreviewDisplay needs a live surface.
     */
    private boolean isSurfaceReady = false;
    /**
     * One reader is reused for every frame and reset after each decode attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final int CameraPermissionRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture2);
        getSupportActionBar().hide();
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.screens_scan_code);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        surfaceHolder = ((SurfaceView) findViewById(R.id.surfaceview_preview)).getHolder();
        surfaceHolder.addCallback(this);
        // If permission is already granted, nothing is requested here and the camera starts from
        // surfaceCreated.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CameraPermissionRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CameraPermissionRequestCode) {
            // An empty grantResults array, as from an interrupted request, is treated as a denial
            // and closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // If the surface is not ready yet, this returns early, and surfaceCreated opens
                // the camera later.
                startCamera();
            } else {
                MyToaskUtils.showCenterToask(this, getString(R.string.screens_camera_open_failed));
                finish();
            }
        }
    }

    /**
     * 预览画面和相机权限都就绪后打开相机并开始取帧
     */
    private void startCamera() {
        if (camera != null || !isSurfaceReady
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            camera = Camera.open();
            // Rotates only the on-screen preview; the frame bytes passed to onPreviewFrame keep
            // the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            // One-shot delivery hands over a single frame, so frames cannot pile up while one is
            // being decoded.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            // 没有后置相机（open返回null）、相机被占用或预览失败
            releaseCamera();
            MyToaskUtils.showCenterToask(this, getString(R.string.screens_camera_open_failed));
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The frame callback is cleared before stopping, so no frame arrives after release.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview size is read for every frame because PlanarYUVLuminanceSource needs the
        // frame's exact width and height to index the luminance bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // 预览帧为NV21，前width*height字节即亮度
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            Intent intent = new Intent();
            // Callers read the decoded text under this extra key.
            intent.putExtra("SCAN_RESULT", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // 这一帧没有识别出来，取下一帧
            camera.setOneShotPreviewCallback(this);
        } finally {
            // Runs on both success and failure, clearing the state that decodeWithState keeps
            // between calls.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaceReady = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Leaving the screen destroys the surface and frees the camera for other apps; when the
        // surface is recreated, surfaceCreated reopens it.
        isSurfaceReady = false;
        releaseCamera();
    }
}
