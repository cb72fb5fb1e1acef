package com.renrivio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** File upload with the camera option, the page's permission prompts and downloads. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    @Test
    public void imageUploadAsksForTheCameraAndDeliversThePick() {
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        ShadowActivity shadow = shadowOf(activity);
        Uri[][] delivered = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> delivered[0] = value;
        WebChromeClient chrome = shadowOf(Phone.web(activity)).getWebChromeClient();
        chrome.onShowFileChooser(Phone.web(activity), callback, params("image/*"));
        ShadowActivity.PermissionsRequest ask = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, ask.requestedPermissions);
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://com.renrivio.app.fileprovider/captures/foto.jpg");
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, delivered[0]);

        delivered[0] = new Uri[0];
        chrome.onShowFileChooser(Phone.web(activity), callback, params("application/pdf"));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(delivered[0]);
    }

    @Test
    public void pagePermissionPromptsMapToAndroidPermissions() {
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        WebChromeClient chrome = shadowOf(Phone.web(activity)).getWebChromeClient();
        String[] granted = {null};
        boolean[] denied = {false};
        chrome.onPermissionRequest(request(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted, denied));
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);
        chrome.onPermissionRequest(request(new String[]{PermissionRequest.RESOURCE_MIDI_SYSEX}, granted, denied));
        assertTrue(denied[0]);
    }

    @Test
    public void downloadsGoToTheDownloadManagerWithTheSession() {
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        String url = BuildConfig.DEFAULT_BASE_URL + "api/export.php?f=plan.pdf";
        CookieManager.getInstance().setCookie(url, "PHPSESSID=abc");
        shadowOf(Phone.web(activity)).getDownloadListener().onDownloadStart(url, "RenriVioApp/1.0",
                "attachment; filename=plan.pdf", "application/pdf", 1000);
        DownloadManager.Request request = shadowOf(Phone.app().getSystemService(DownloadManager.class)).getRequest(0);
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "PHPSESSID=abc")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "RenriVioApp/1.0")));
    }

    private static WebChromeClient.FileChooserParams params(String type) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{type}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    private static PermissionRequest request(String[] resources, String[] granted, boolean[] denied) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(BuildConfig.DEFAULT_BASE_URL); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] list) { granted[0] = list[0]; }
            @Override public void deny() { denied[0] = true; }
        };
    }
}
