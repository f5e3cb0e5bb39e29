/*
 * Callbacks reporting cropped, canceled or failed images, plus the crop settings and host
 * activity.
 */
package com.dorrenor.androidlib.photo;

import android.app.Activity;
import android.net.Uri;

public interface CropInterface {
    void onImageCropped(Uri uri);

    void onImageCanceled();

    void onImageFailed(String message);

    CropConfig getCropConfig();

    Activity getContext();
}
