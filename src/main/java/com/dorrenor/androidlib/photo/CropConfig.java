/*
 * A mutable holder for the MIME type and crop extras that CropUtils copies into gallery and crop
 * intents. The defaults ask for a square 400 by 400 JPEG written to a file rather than returned as
 * data.
 */
package com.dorrenor.androidlib.photo;

import android.graphics.Bitmap;

/**
 * 裁剪相片的設定, 由 CropUtils 放進相冊和裁剪的 Intent.
 */
public class CropConfig {
    public String type = "image/*";
    public String outputFormat = Bitmap.CompressFormat.JPEG.toString();
    public boolean crop = true;
    public boolean scale = true;
    public boolean returnData = false;
    public boolean noFaceDetection = true;
    public int aspectX = 1;
    public int aspectY = 1;
    public int outputX = 400;
    public int outputY = 400;
}
