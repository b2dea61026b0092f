/*
 * Keeps the latest settings object and hands it to page JavaScript as Gson JSON. The page calls
 * initProps with a callback name and gets the current settings back, or "{}" if none have been set
 * yet. Each later send stores the new settings and invokes that callback with their JSON through
 * executeJSFunction.
 */
package com.calrorel.preact;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;

public class BridgeProps<TAppSettings> extends Bridge
{
    public BridgeProps(WebView wv)
    {
        super(wv);
    }
    public BridgeProps(WebAppView wv)
    {
        super(wv);
    }
    /**
     * Overridden so that chained calls keep the BridgeProps type.
     */
    @Override
    public BridgeProps jsInterface(String name)
    {
        super.jsInterface(name);
        return this;
    }
    // initProps runs on the page's bridge thread and send on the app's, so both fields are volatile.
    private volatile TAppSettings mProps;
    private volatile String mPropsSetCallback;
    /**
     * If this runs before the page has called initProps, the settings are only stored, and
     * initProps returns them later.
     */
    public BridgeProps send(TAppSettings props)
    {
        mProps = props;
        if (mPropsSetCallback != null)
        {
            executeJSFunction(mPropsSetCallback, new Gson().toJson(mProps));
        }
        return this;
    }
    @JavascriptInterface
    public String initProps(String propsSetCallback)
    {
        mPropsSetCallback = propsSetCallback;
        if (mProps != null)
        {
            return new Gson().toJson(mProps);
        }
        else
        {
            return "{}"; // empty json
        }
    }
}
