/*
 * Test helper that feeds a WebAppWebView's own WebViewClient the callbacks a real engine would
 * send. request asks the client's shouldInterceptRequest about a URL, which shows what assets mode
 * would serve. finish replays a page start, an optional error and a page finish for the view's
 * current URL. Both build their requests with get.
 */
package com.calrorel.preact;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

/** Plays the WebView engine's part: Robolectric's WebView loads no page, so tests call its client. */
final class WebEngine
{
    static WebResourceResponse request(WebAppWebView view, String url)
    {
        return view.getWebViewClient().shouldInterceptRequest(view, get(url));
    }

    /** A page starts and finishes, with one error between when withError is set. */
    static void finish(WebAppWebView view, boolean withError)
    {
        WebViewClient client = view.getWebViewClient();
        // Uses view.getUrl(), so the start, the error request and the finish all refer to the last
        // loaded URL.
        client.onPageStarted(view, view.getUrl(), null);
        if (withError)
        {
            // A host-lookup error on a main-frame request, the kind a failed page load produces.
            client.onReceivedError(view, get(view.getUrl()), new WebResourceError()
            {
                public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                public CharSequence getDescription() { return "host lookup failed"; }
            });
        }
        client.onPageFinished(view, view.getUrl());
    }

    private static WebResourceRequest get(String url)
    {
        // A minimal main-frame GET with no headers, which is neither a redirect nor triggered by a
        // user gesture.
        return new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
