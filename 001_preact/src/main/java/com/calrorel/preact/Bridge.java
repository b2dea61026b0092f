package com.calrorel.preact;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.WebView;

public class Bridge {
    private final WebView mWebView;

    public Bridge(WebView view){
        mWebView = view;
    }

    protected WebView getWebView() {
        return mWebView;
    }

    @SuppressLint("JavascriptInterface")
    public Bridge jsInterface(String bridgeName){
        mWebView.addJavascriptInterface(this, bridgeName);
        return this;
    }

    /**
     * The promise name is a JS expression whose resolve/reject members are called with the
     * response string.
     */
    protected void resolve(String promise, String response){
        executeJSFunction(promise + ".resolve", response);
    }

    protected void reject(String promise, String response){
        executeJSFunction(promise + ".reject", response);
    }

    protected void executeJSFunction(String function, String response){
        // Escape the response so it stays a single JS string literal
        String escaped = response == null ? null : response.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // A null response becomes the literal text 'null' inside the quotes, so JS receives the
        // string "null", not null.
        final String js = "javascript:"+function+"('" + escaped + "')";
        // Runs on the view's UI thread, since this can be called from the JavaScript binder
        // thread.
        mWebView.post(() -> {
            // evaluateJavascript exists only from KITKAT; older versions run the same javascript:
            // URL through loadUrl.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mWebView.evaluateJavascript(js, null);
            } else {
                mWebView.loadUrl(js);
            }
        });
    }
}
