// Stand-in for Android-Image-Cropper's CropImage (no registry here serves the library): the
// members the app calls. With no cropping screen here, start() hands the picture to the
// device's editor for the library's request code, and a result carries no crop unless one was put.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The crop result the intent carries, or null. */
    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : (ActivityResult) data.getSerializableExtra(CROP_IMAGE_EXTRA_RESULT);
    }

    public static final class ActivityBuilder {
        private final Uri uri;

        ActivityBuilder(Uri uri) {
            this.uri = uri;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            return this;
        }

        public ActivityBuilder setMinCropResultSize(int width, int height) {
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(Intent.ACTION_EDIT).setDataAndType(uri, "image/*");
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static class ActivityResult implements Serializable {
        private final Exception error;

        public ActivityResult(Exception error) {
            this.error = error;
        }

        public Exception getError() {
            return error;
        }
    }
}
