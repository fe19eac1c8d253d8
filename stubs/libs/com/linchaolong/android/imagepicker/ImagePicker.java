/*
 * Stand-in written for this project: replaces the image picker library's entry class
 * (com.linchaolong.android.imagepicker.ImagePicker). startChooser opens the system picker
 * (ACTION_GET_CONTENT, image/*) for a result; onActivityResult reports the picked uri and, with
 * cropping on, crops it through CropImage.ActivityBuilder and reports the cropped file's uri.
 * A picked file:// uri needs the storage read permission; it is asked for then, and the answer comes
 * back through onRequestPermissionsResult.
 */
package com.linchaolong.android.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.linchaolong.android.imagepicker.cropper.CropImage;

import java.io.IOException;

public class ImagePicker {
    private static final String TAG = "ImagePicker";
    // FragmentActivity 只接受低 16 位的请求码
    private static final int REQUEST_PICK_IMAGE = 0x1a01;
    private static final int REQUEST_PERMISSION = 0x1a02;

    private String title;
    private boolean cropImage;
    private Callback callback;
    private Uri pendingUri;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCropImage(boolean cropImage) {
        this.cropImage = cropImage;
    }

    public void startChooser(Activity activity, Callback callback) {
        this.callback = callback;
        // The system chooser here lists only image pickers for ACTION_GET_CONTENT, whereas the
        // library's chooser also offers camera apps.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(intent, title), REQUEST_PICK_IMAGE);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null || callback == null) {
            return;
        }
        Uri uri = data.getData();
        if ("file".equals(uri.getScheme()) && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingUri = uri;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
            return;
        }
        handlePicked(activity, uri);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION || callback == null || pendingUri == null) {
            return;
        }
        Uri uri = pendingUri;
        pendingUri = null;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            handlePicked(activity, uri);
        } else {
            callback.onPermissionDenied(requestCode, permissions, grantResults);
        }
    }

    private void handlePicked(Activity activity, Uri uri) {
        callback.onPickImage(uri);
        if (!cropImage) {
            return;
        }
        CropImage.ActivityBuilder builder = CropImage.activity(uri);
        callback.cropConfig(builder);
        try {
            callback.onCropImage(builder.crop(activity));
        } catch (IOException e) {
            Log.e(TAG, "crop failed: " + uri, e);
        }
    }

    public static abstract class Callback {
        public abstract void onPickImage(Uri imageUri);

        public void onCropImage(Uri imageUri) {
        }

        public void cropConfig(CropImage.ActivityBuilder builder) {
        }

        public void onPermissionDenied(int requestCode, String[] permissions, int[] grantResults) {
        }
    }
}
