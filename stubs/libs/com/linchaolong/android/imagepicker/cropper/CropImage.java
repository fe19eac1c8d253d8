/*
 * Stand-in written for this project: replaces the image picker library's crop entry class
 * (com.linchaolong.android.imagepicker.cropper.CropImage) and its ActivityBuilder. Instead of an
 * interactive crop screen, crop() cuts the centre of the picture to the builder's aspect ratio,
 * scales it to the requested size and writes it as a PNG into the cache dir. Guidelines, crop shape
 * and multi-touch only concern a crop screen; they are kept as settings.
 */
package com.linchaolong.android.imagepicker.cropper;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CropImage {

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private boolean multiTouchEnabled;
        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
        private CropImageView.CropShape cropShape = CropImageView.CropShape.RECTANGLE;
        private int requestedWidth;
        private int requestedHeight;
        private int aspectRatioX;
        private int aspectRatioY;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setMultiTouchEnabled(boolean multiTouchEnabled) {
            this.multiTouchEnabled = multiTouchEnabled;
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            this.cropShape = cropShape;
            return this;
        }

        public ActivityBuilder setRequestedSize(int reqWidth, int reqHeight) {
            this.requestedWidth = reqWidth;
            this.requestedHeight = reqHeight;
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            return this;
        }

        /** Crops the source picture as configured and returns the file uri of the result. */
        public Uri crop(Context context) throws IOException {
            ContentResolver resolver = context.getContentResolver();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decode(resolver, bounds);
            // 大图先按 2 的幂缩小解码，但不小于要求的尺寸
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            if (requestedWidth > 0 && requestedHeight > 0) {
                while (bounds.outWidth / (options.inSampleSize * 2) >= requestedWidth
                        && bounds.outHeight / (options.inSampleSize * 2) >= requestedHeight) {
                    options.inSampleSize *= 2;
                }
            }
            Bitmap picture = decode(resolver, options);
            if (picture == null) {
                throw new IOException("cannot decode " + source);
            }

            int width = picture.getWidth();
            int height = picture.getHeight();
            int cropWidth = width;
            int cropHeight = height;
            // A zero or negative ratio is ignored here and the whole picture is kept, while the
            // library rejects such a ratio with an IllegalArgumentException.
            if (aspectRatioX > 0 && aspectRatioY > 0) {
                if ((long) width * aspectRatioY > (long) height * aspectRatioX) {
                    cropWidth = Math.max(1, (int) ((long) height * aspectRatioX / aspectRatioY));
                } else {
                    cropHeight = Math.max(1, (int) ((long) width * aspectRatioY / aspectRatioX));
                }
            }
            Bitmap result = Bitmap.createBitmap(picture, (width - cropWidth) / 2, (height - cropHeight) / 2,
                    cropWidth, cropHeight);
            if (requestedWidth > 0 && requestedHeight > 0) {
                // The scale can exceed 1, so a small crop is enlarged to fit the requested size,
                // whereas the library's default RESIZE_INSIDE only shrinks.
                float scale = Math.min((float) requestedWidth / cropWidth, (float) requestedHeight / cropHeight);
                result = Bitmap.createScaledBitmap(result, Math.max(1, Math.round(cropWidth * scale)),
                        Math.max(1, Math.round(cropHeight * scale)), true);
            }

            File out = new File(context.getCacheDir(), "cropped_" + System.currentTimeMillis() + ".png");
            OutputStream stream = new FileOutputStream(out);
            try {
                // Output is always a lossless PNG, whereas the library writes JPEG at quality 90
                // by default.
                result.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } finally {
                stream.close();
            }
            return Uri.fromFile(out);
        }

        private Bitmap decode(ContentResolver resolver, BitmapFactory.Options options) throws IOException {
            InputStream in = resolver.openInputStream(source);
            if (in == null) {
                throw new IOException("cannot open " + source);
            }
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        }
    }
}
