// Stand-in for com.theartofdev.edmodo:android-image-cropper (the library is not served),
// written from the app's calls alone.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Starts CropImageActivity and reads its result. */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "com.theartofdev.edmodo.cropper.SOURCE";
    static final String EXTRA_PADDING_RATIO = "com.theartofdev.edmodo.cropper.PADDING_RATIO";
    static final String EXTRA_FIX_ASPECT_RATIO = "com.theartofdev.edmodo.cropper.FIX_ASPECT_RATIO";
    static final String EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI";
    static final String EXTRA_ERROR = "com.theartofdev.edmodo.cropper.ERROR";

    private CropImage() {
    }

    /** A builder for cropping the image at uri; with a null uri the user picks an image first. */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result that CropImageActivity returned in data, or null when there is none. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private float paddingRatio;
        private boolean fixAspectRatio;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        /** Accepted for the app's sake; this stand-in shows no crop window. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        /** The share of the image's width and height left out on each side (0 to 0.5). */
        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            paddingRatio = ratio;
            return this;
        }

        /** true: crop a centred square; false: keep the image's own aspect ratio. */
        public ActivityBuilder setFixAspectRatio(boolean fix) {
            fixAspectRatio = fix;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, source);
            intent.putExtra(EXTRA_PADDING_RATIO, paddingRatio);
            intent.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** The cropped image, a JPEG file in the app's cache directory. */
        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
