/*
 * Tests photo picking. With false, openPhotoLibrary asks for storage permissions and then opens a
 * gallery pick with crop extras. With true, and permissions already held, it opens the camera,
 * then a crop, and sends the path only after the crop. Robolectric records each started activity,
 * and the tests answer it with receiveResult. Success is exactly one photo_select_photo event
 * whose url is the path of CropUtils.buildUri(). The request codes checked are 5003 for the
 * permission request, 5001 for the gallery, 5002 for the camera and 5000 for the crop.
 */
package com.dorrenor.androidlib.photo;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dorrenor.androidlib.AndroidLibMain;
import com.dorrenor.androidlib.UnityHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * Order matters, since assertArrayEquals compares it with the requested array element by
     * element.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * What the scanner answers with; the camera test expects the camera intent to carry exactly
     * this Uri.
     */
    private static final Uri SCANNED = Uri.parse("content://media/external/file/17");

    /** Answers the storage request of openPhotoLibrary(false) with this result for both permissions. */
    private static AndroidLibMain answerAlbumPermission(int result) {
        AndroidLibMain main = UnityHost.start(new Intent());
        main.openPhotoLibrary(false);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(5003, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // Robolectric records the request as a started permission-controller activity; nothing else starts.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // Before the permission answer, nothing else may start, such as an early gallery pick.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        if (result == PackageManager.PERMISSION_GRANTED) {
            // On a grant, the app's permissions are updated too, so that a check made after the
            // callback agrees with it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        // Both permissions get the same result, which matches the two entries in STORAGE.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result, result});
        return main;
    }

    private static void assertPhotoSent() throws Exception {
        List<JSONObject> photos = UnityHost.events("photo_select_photo");
        assertEquals(1, photos.size());
        // Only the path is compared, because the event carries a file path rather than a Uri.
        assertEquals(CropUtils.buildUri().getPath(), photos.get(0).getString("url"));
    }

    /**
     * With targetSdk 23 the framework hands a camera's file:// output to MediaStore.scanFile, a call to the
     * "media" provider, which Robolectric lacks; this one plays it: it notes each scanned path and answers with SCANNED.
     */
    private static List<String> installMediaScanner() {
        // Collects the arg of every call to this provider, which is the path being scanned.
        final List<String> scanned = new ArrayList<String>();
        ContentProvider scanner = new ContentProvider() {
            @Override public Bundle call(String method, String arg, Bundle extras) {
                scanned.add(arg);
                Bundle out = new Bundle();
                // Whatever the path, the answer carries SCANNED under Intent.EXTRA_STREAM.
                out.putParcelable(Intent.EXTRA_STREAM, SCANNED);
                return out;
            }
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // The provider needs its context and authority attached before it can be registered.
        scanner.attachInfo(RuntimeEnvironment.getApplication(), info);
        // Registered under the media authority, so content-resolver calls to that authority reach
        // this object.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, scanner);
        return scanned;
    }

    @Test
    public void deniedStoragePermissionStartsNothing() throws Exception {
        AndroidLibMain main = answerAlbumPermission(PackageManager.PERMISSION_DENIED);
        // The permission intent was already taken in answerAlbumPermission, so a null here means
        // nothing further started.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(UnityHost.events("photo_select_photo").isEmpty());
    }

    @Test
    public void grantedStoragePermissionPicksFromTheGalleryAndSendsThePath() throws Exception {
        AndroidLibMain main = answerAlbumPermission(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5001, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The crop extras ask for a square crop 400 pixels wide, written to buildUri(), which is
        // the path later sent to Unity.
        assertEquals("true", pick.intent.getStringExtra("crop"));
        assertEquals(1, pick.intent.getIntExtra("aspectX", 0));
        assertEquals(400, pick.intent.getIntExtra("outputX", 0));
        assertEquals(CropUtils.buildUri(), pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));
        // An empty result Intent is enough here; the path sent comes from buildUri(), not from the
        // result data.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertPhotoSent();
    }

    @Test
    public void aCanceledGalleryPickSendsNothing() throws Exception {
        AndroidLibMain main = answerAlbumPermission(PackageManager.PERMISSION_GRANTED);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancel with null data must produce no event.
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(UnityHost.events("photo_select_photo").isEmpty());
    }

    @Test
    public void cameraPhotoIsCroppedAndThePathSent() throws Exception {
        List<String> scanned = installMediaScanner();
        // Granted before the activity starts, so the camera path needs no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        AndroidLibMain main = UnityHost.start(new Intent());
        main.openPhotoLibrary(true);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertNull(shadowOf(main).getNextStartedActivityForResult()); // and no permission request
        assertEquals(5002, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The plug-in's output, buildUri(), reaches the camera as the media store's URI for that file.
        assertEquals(Arrays.asList(CropUtils.buildUri().getPath()), scanned);
        assertEquals(SCANNED, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));

        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // The camera result alone sends nothing; the crop step has to follow it.
        assertTrue(UnityHost.events("photo_select_photo").isEmpty());
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5000, crop.requestCode);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop reads the plug-in's own file, buildUri(), rather than the scanned media Uri.
        assertEquals(CropUtils.buildUri(), crop.intent.getData());

        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertPhotoSent();
    }
}
