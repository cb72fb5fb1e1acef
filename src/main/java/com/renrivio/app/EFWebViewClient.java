package com.renrivio.app;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Passes the WebView's page events to MainActivity: load lifecycle, link handling, load errors
 * and renderer crashes.
 */
class EFWebViewClient extends WebViewClient {
    private final MainActivity activity;

    EFWebViewClient(MainActivity activity) { this.activity = activity; }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.onPageLoaded(url);
    }

    /** Single-page navigation changes the URL without a new load; the tab bar follows it. */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        activity.onUrlChanged(url);
    }

    /** Only the portal's own http(s) pages stay in the WebView; everything else opens outside. */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (AppConfig.isInternal(activity, url)) return false;
        activity.openExternal(url);
        return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // A failed image or script leaves the page as it is.
        if (!request.isForMainFrame()) return;
        activity.showError(activity.getString(R.string.error_detail_fmt, error.getDescription()));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                    WebResourceResponse response) {
        if (!request.isForMainFrame()) return;
        int status = response.getStatusCode();
        java.util.Map<String, String> headers = response.getResponseHeaders();
        String poweredBy = null;
        if (headers != null) for (java.util.Map.Entry<String, String> header : headers.entrySet()) {
            if ("X-Powered-By".equalsIgnoreCase(header.getKey())) poweredBy = header.getValue();
        }
        if (EdgeChallenge.is(status, response.getMimeType(), poweredBy)) activity.onEdgeChallenge();
        else if (status >= 500) activity.showError(activity.getString(R.string.error_http_fmt, status));
    }

    /** A certificate problem is never bypassed. */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
        activity.showError(activity.getString(R.string.error_ssl));
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        activity.onRendererGone();
        return true;
    }
}
