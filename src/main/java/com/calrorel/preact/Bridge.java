package com.calrorel.preact;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.WebView;

/**
 * You can use a bridge to pass information between your app
 * and the web view.
 */
public class Bridge
{
    private final WebView mWebView;
    public Bridge(WebView wv)
    {
        mWebView = wv;
    }
    public Bridge(WebAppView wv)
    {
        mWebView = wv.getWebView();
    }
    protected WebView getWebView()
    {
        return mWebView;
    }
    /**
     * To interact from Java to JS and JS to Java we add an interface.
     * @param name the name of the javascript object added to
     *             the window object.
     */
    @SuppressLint("JavascriptInterface")
    public Bridge jsInterface(String name)
    {
        mWebView
            .addJavascriptInterface(this, name);
        return this;
    }
    protected void resolve(String name, String result)
    {
        executeJSFunction(name + ".resolve", result);
    }
    protected void reject(String name, String result)
    {
        executeJSFunction(name + ".reject", result);
    }
    protected void executeJSFunction(String name, String arg)
    {
        // The argument is escaped before it is spliced into a single quoted literal, so a quote or
        // newline in it cannot end the string early. A null argument becomes the text null inside
        // the quotes, not a JS null.
        final String js = "javascript:" + name + "('" + escapeJsString(arg) + "')";
        // Posting keeps the call on the view's thread whichever thread calls resolve or reject,
        // since a WebView must be driven from its own thread.
        mWebView.post(() ->
        {
            // evaluateJavascript exists only from KitKat on; older versions run the javascript:
            // URL through loadUrl instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                mWebView
                    .evaluateJavascript(js, null);
            }
            else
            {
                mWebView
                    .loadUrl(js);
            }
        });
    }
    /**
     * Escape a value so it can be placed inside a single quoted JS string literal.
     */
    private static String escapeJsString(String value)
    {
        if (value == null)
        {
            return "null";
        }
        // The backslash is doubled first; if it came after the quote step, the backslash added
        // before each quote would be doubled again.
        return value
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r");
    }
}
