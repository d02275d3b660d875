// Stand-in for com.theartofdev.edmodo:android-image-cropper (the library is not served),
// written from the app's calls alone. The app uses CropImageView only for its Guidelines.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    /** Whether the crop window shows guidelines (this stand-in has no crop window). */
    public enum Guidelines {
        ON
    }
}
