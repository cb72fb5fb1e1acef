/*
 * Connects WebView page requests to MainActivity: file pickers, geolocation, camera and microphone
 * access, and popup windows. Permission prompts go through activity.requirePermissions with one
 * callback for grant and one for deny. Popups never appear as windows; their first navigation is
 * rerouted to the main WebView or to an external app.
 */
package com.renrivio.app;

import android.Manifest;
import android.net.Uri;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

class EFChromeClient extends WebChromeClient {
    private final MainActivity activity;

    EFChromeClient(MainActivity activity) { this.activity = activity; }

    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // The multiple-selection flag is true only for MODE_OPEN_MULTIPLE; the activity's return
        // value tells WebView whether it took the callback.
        return activity.openFileChooser(
                filePathCallback,
                fileChooserParams.getAcceptTypes(),
                fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // On grant, retain is true so WebView keeps the permission for that origin; on deny, it is
        // neither allowed nor retained.
        activity.requirePermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, () -> callback.invoke(origin, true, true),
                () -> callback.invoke(origin, false, false));
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Video capture maps to CAMERA and audio capture to RECORD_AUDIO; other resource types add
        // nothing, and a request with no mapped resource is denied at once.
        List<String> androidPermissions = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                androidPermissions.add(Manifest.permission.CAMERA);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                androidPermissions.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        if (androidPermissions.isEmpty()) {
            request.deny();
            return;
        }
        activity.requirePermissions(androidPermissions.toArray(new String[0]),
                () -> request.grant(request.getResources()), request::deny);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The probe WebView is never shown; it only catches the popup's first navigation. Internal
        // URLs load in the main WebView and others go to openExternal.
        WebView probe = new WebView(view.getContext());
        probe.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (AppConfig.isInternal(activity, url)) {
                    activity.web().loadUrl(url);
                } else {
                    activity.openExternal(url);
                }
                // destroy is posted rather than called directly, so the probe is not destroyed
                // inside its own callback.
                webView.post(webView::destroy);
                return true;
            }
        });
        // WebView requires the new view in the transport and the message sent before the popup can
        // navigate; returning true reports that a window was provided.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(probe);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        // Las ventanas temporales quedan destruidas tras gestionar el popup.
    }
}
