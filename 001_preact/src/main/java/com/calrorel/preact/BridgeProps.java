package com.calrorel.preact;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;

public class BridgeProps<T> extends Bridge {
    private T mProps;
    private String mPropsSetCallback;

    public BridgeProps(WebView view) {
        super(view);
    }

    @Override
    public BridgeProps jsInterface(String bridgeName) {
        super.jsInterface(bridgeName);
        return this;
    }

    public BridgeProps send(T props) {
        mProps = props;
        if (mPropsSetCallback != null) {
            // Only pushes once JS has registered via initProps; earlier props are returned by
            // initProps instead.
            executeJSFunction(mPropsSetCallback, new Gson().toJson(mProps));
        }
        return this;
    }

    @JavascriptInterface
    public String initProps(String propsSetCallback) {
        // Remembers the JS callback so later send() calls push props without JS polling.
        mPropsSetCallback = propsSetCallback;
        if (mProps != null) {
            return new Gson().toJson(mProps);
        } else {
            // No props sent yet, so JS gets an empty object rather than null.
            return "{}";
        }
    }
}
