/*
 * Builds the intents for taking a photo, picking one from the gallery and cropping, and sorts
 * their results for a CropInterface. The camera and the crop both write to one fixed file under
 * external storage, given by buildUri, so a camera shot is cropped from that file back onto
 * itself. handleResult treats the PHOTO_CAMERA request code as the camera step and reads every
 * other successful result from that file.
 */
package com.dorrenor.androidlib.photo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dorrenor.androidlib.common.ActivityRequestType;

import java.io.File;

/**
 * 照相, 從相冊選取和裁剪的 Intent, 以及它們的結果.
 * 照相和裁剪都寫到 buildUri() 的檔案.
 */
public class CropUtils {
    public static final String CROP_CACHE_FILE_NAME = "crop_cache_file.jpg";

    public static Uri buildUri() {
        // The path is rebuilt from the external storage root on each call, so every caller gets
        // the same file, and each capture or crop overwrites it.
        return Uri.fromFile(Environment.getExternalStorageDirectory()).buildUpon().appendPath(CROP_CACHE_FILE_NAME).build();
    }

    public static boolean clearCachedCropFile(Uri uri) {
        if (uri == null) return false;
        File file = new File(uri.getPath());
        // Returns false both for a missing file and for a failed delete, so a caller can't tell
        // the two apart.
        return file.exists() && file.delete();
    }

    public static Intent buildCaptureIntent(Uri uri) {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
    }

    public static Intent buildPickFromGalleryIntent(CropConfig config) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(config.type);
        return putCropExtras(intent, config);
    }

    public static Intent buildCropFromUriIntent(CropConfig config, Uri source) {
        Intent intent = new Intent("com.android.camera.action.CROP").setDataAndType(source, config.type);
        return putCropExtras(intent, config);
    }

    private static Intent putCropExtras(Intent intent, CropConfig config) {
        // crop is sent as the string true or false, while the other flags go as booleans. Every
        // intent built here also carries EXTRA_OUTPUT pointing at the shared cache file, so a
        // picked or cropped image lands there.
        return intent.putExtra("crop", String.valueOf(config.crop))
                .putExtra("scale", config.scale)
                .putExtra("aspectX", config.aspectX)
                .putExtra("aspectY", config.aspectY)
                .putExtra("outputX", config.outputX)
                .putExtra("outputY", config.outputY)
                .putExtra("return-data", config.returnData)
                .putExtra("outputFormat", config.outputFormat)
                .putExtra("noFaceDetection", config.noFaceDetection)
                .putExtra(MediaStore.EXTRA_OUTPUT, buildUri());
    }

    public static void handleResult(CropInterface handler, int requestCode, int resultCode, Intent data) {
        // Cancel is checked first, so only other non-OK codes reach onImageFailed. An OK camera
        // result starts the crop step instead of reporting anything. Every other OK result,
        // whatever its request code, is reported as cropped from the cache file, and data is never
        // read.
        if (resultCode == Activity.RESULT_CANCELED) {
            handler.onImageCanceled();
        } else if (resultCode != Activity.RESULT_OK) {
            handler.onImageFailed("Crop failed, resultCode: " + resultCode);
        } else if (requestCode == ActivityRequestType.PHOTO_CAMERA) {
            // 拍好的相片再拿去裁剪
            Intent intent = buildCropFromUriIntent(handler.getCropConfig(), buildUri());
            handler.getContext().startActivityForResult(intent, ActivityRequestType.PHOTO_CROP);
        } else {
            handler.onImageCropped(buildUri());
        }
    }
}
