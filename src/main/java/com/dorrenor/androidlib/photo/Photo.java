/*
 * Starts photo capture or album picking for the plugin and reports the chosen image back as a
 * photo select event. On API 23 and above openPhotoLibrary checks the storage permissions and, if
 * needed, requests them with a code that records camera or album, so onRequestPermissionsResult
 * can retry the same action once they are granted. Activity results for the photo request codes go
 * to CropUtils.handleResult with this object as the CropInterface, and onImageCropped turns a
 * cropped URI into the event.
 */
package com.dorrenor.androidlib.photo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.dorrenor.androidlib.AndroidLibMain;
import com.dorrenor.androidlib.ICategory;
import com.dorrenor.androidlib.IUnityPluginEvent;
import com.dorrenor.androidlib.common.ActivityRequestType;
import com.dorrenor.androidlib.common.CommonConst;
import com.dorrenor.androidlib.common.PluginEventType;

import java.util.HashMap;

/**
 *
 * 從相冊選取或拍照取得相片
 *
 */
public class Photo extends ICategory implements CropInterface {
    /**
     * Crop settings returned by getCropConfig and used to build the gallery intent.
     */
    private CropConfig _cropParams = new CropConfig();

    public Photo(AndroidLibMain unityPlayerActivity,
                 IUnityPluginEvent unityPluginEvent) {
        super(unityPlayerActivity, unityPluginEvent);
    }

    @Override
    public void onInit() {
        CropUtils.clearCachedCropFile(CropUtils.buildUri());
    }

    @TargetApi(23)
    public void openPhotoLibrary(boolean isCamera) {
        if (Build.VERSION.SDK_INT >= 23) {
            // Both storage permissions must be granted; if either is missing, both are requested
            // together.
            if (ActivityCompat.checkSelfPermission(getPlayerActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getPlayerActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                int REQUEST_TYPE;
                // The request code records which action to resume after the user answers.
                if (isCamera) {
                    REQUEST_TYPE = ActivityRequestType.PHOTO_PERMISSION_TAKE_PHOTO;
                } else {
                    REQUEST_TYPE = ActivityRequestType.PHOTO_PERMISSION_OPEN_ALBUM;
                }
                ActivityCompat.requestPermissions(getPlayerActivity(), new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, REQUEST_TYPE);
            } else {
                if (isCamera) {
                    // The capture intent gets the URI from CropUtils.buildUri, the same one onInit
                    // passes to clearCachedCropFile.
                    Log.v(CommonConst.Tag, "--CropHelper.imageUri--" + CropUtils.buildUri());
                    Intent intent_take = CropUtils.buildCaptureIntent(CropUtils.buildUri());
                    getPlayerActivity().startActivityForResult(intent_take, ActivityRequestType.PHOTO_CAMERA);
                } else {
                    Intent intent_gallery = CropUtils.buildPickFromGalleryIntent(getCropConfig());
                    getPlayerActivity().startActivityForResult(intent_gallery, ActivityRequestType.PHOTO_PICK_FROM_ALBUM);
                }
            }
        } else {
            // Below API 23 storage permissions are granted at install time, so the intent starts
            // directly.
            if (isCamera) {
                Log.v(CommonConst.Tag, "--CropHelper.imageUri--" + CropUtils.buildUri());
                Intent intent_take = CropUtils.buildCaptureIntent(CropUtils.buildUri());
                getPlayerActivity().startActivityForResult(intent_take, ActivityRequestType.PHOTO_CAMERA);
            } else {
                Intent intent_gallery = CropUtils.buildPickFromGalleryIntent(getCropConfig());
                getPlayerActivity().startActivityForResult(intent_gallery, ActivityRequestType.PHOTO_PICK_FROM_ALBUM);
            }
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, final Intent data) {
        boolean success = false;
        // Returns true only for the crop, album and camera codes; any other request code is left
        // unhandled here.
        switch (requestCode) {
            case ActivityRequestType.PHOTO_CROP://裁剪相片
            case ActivityRequestType.PHOTO_PICK_FROM_ALBUM://相册选择
            case ActivityRequestType.PHOTO_CAMERA://照相
                // resultCode and data go unchanged to CropUtils, together with this object as its
                // CropInterface.
                CropUtils.handleResult(this, requestCode, resultCode, data);
                success = true;
                break;
            default:
                break;
        }

        return success;
    }

    @Override
    @TargetApi(23)
    public boolean onRequestPermissionsResult(int requestCode,
                                              String permissions[], int[] grantResults) {
        // Both photo permission codes return true even when denied, because the request belonged
        // here; only other codes return false.
        boolean success = true;
        if (requestCode == ActivityRequestType.PHOTO_PERMISSION_TAKE_PHOTO) {
            // Any denied entry ends without opening anything; an empty grantResults array passes
            // the loop, and openPhotoLibrary then checks the permissions again.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return success;
                }
            }
            openPhotoLibrary(true);
        } else if (requestCode == ActivityRequestType.PHOTO_PERMISSION_OPEN_ALBUM) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return success;
                }
            }
            openPhotoLibrary(false);
        } else {
            success = false;
        }
        return success;
    }

    @Override
    public void onImageCropped(final Uri uri) {
        Log.d(CommonConst.Tag, String.format("onActivityResult in Photo %s", uri.getPath()));
        HashMap<String, Object> message = new HashMap<String, Object>();
        message.put("url", uri.getPath());
        getPluginInterface().onPluginEvent(PluginEventType.PhotoSelectPhoto, message);
    }

    /**
     * Cancel and failure send no plugin event, so the caller gets no reply in those cases.
     */
    @Override
    public void onImageCanceled() { }

    @Override
    public void onImageFailed(String message) { }

    @Override
    public CropConfig getCropConfig() {
        return _cropParams;
    }

    @Override
    public Activity getContext() {
        return getPlayerActivity();
    }
}
