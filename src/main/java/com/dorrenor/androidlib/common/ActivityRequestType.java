package com.dorrenor.androidlib.common;

/**
 * 
 * Activity result request 要求
 *
 */

public class ActivityRequestType {
	
	/**
	 * Request codes must stay distinct, because activity results and permission results are
	 * dispatched by comparing against these values.
	 */
	public final static int BILLING_PURCHASE = 1000;
	
	public static final int PHOTO_CROP = 5000;//裁剪相片
	public static final int PHOTO_PICK_FROM_ALBUM = 5001;//从相册选取
	public static final int PHOTO_CAMERA = 5002;//照相
	//permission request. For android 6.0 above.
	public static final int PHOTO_PERMISSION_OPEN_ALBUM = 5003;//打开相册
	public static final int PHOTO_PERMISSION_TAKE_PHOTO = 5004;//拍照
}
