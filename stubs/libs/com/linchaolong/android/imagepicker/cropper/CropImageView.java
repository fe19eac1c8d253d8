/*
 * Stand-in written for this project: replaces the image picker library's crop view class
 * (com.linchaolong.android.imagepicker.cropper.CropImageView). There is no interactive crop screen
 * here; only the two option enums that CropImage.ActivityBuilder takes are kept.
 */
package com.linchaolong.android.imagepicker.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    /** Whether guidelines are drawn over the crop window. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    /** Shape of the crop window. */
    public enum CropShape {
        RECTANGLE, OVAL
    }
}
