// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper, not served by any registry): reads
// the result that CropImageActivity returns.
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    private CropImage() {
    }

    /** The result of CropImageActivity from its result intent, or null when there is none. */
    public static ActivityResult getActivityResult(Intent data) {
        return data == null || data.getData() == null ? null : new ActivityResult(data.getData());
    }

    public static final class ActivityResult {

        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** The cropped image, a JPEG file in the app's cache folder. */
        public Uri getUri() {
            return uri;
        }

        /** The obfuscated name the app calls getUri by (ProfileActivity). */
        public Uri l() {
            return getUri();
        }
    }
}
