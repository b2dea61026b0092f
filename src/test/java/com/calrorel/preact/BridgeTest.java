/*
 * Checks the JavaScript bridge classes inside a Robolectric WebAppActivity. Each test registers a
 * bridge under a name, drives it from the Java side, then reads back the script the shadow WebView
 * recorded as evaluated. Script sent to the page runs only once the main looper is idled, so every
 * assertion on the last evaluated script comes after an idle.
 */
package com.calrorel.preact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest
{
    private final WebAppView mView = Robolectric.setupActivity(WebAppActivity.class).getWebAppView();
    private final ShadowWebView mWebView = shadowOf(mView.getWebView());

    @Test
    public void resolveAndRejectRunEscapedJsOnTheRegisteredBridge()
    {
        Bridge bridge = new Bridge(mView).jsInterface("Native");
        assertSame(bridge, mWebView.getJavascriptInterface("Native"));

        // The argument holds a quote, a backslash and a newline. The expected script shows each
        // one escaped for a single-quoted JS string, so it's becomes it\'s and the newline becomes
        // \n.
        bridge.resolve("Native", "it's C:\\ok\nnext");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:Native.resolve('it\\'s C:\\\\ok\\nnext')", mWebView.getLastEvaluatedJavascript());
        // A null argument is expected to arrive as the quoted text null, not as a JS null.
        bridge.reject("Native", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:Native.reject('null')", mWebView.getLastEvaluatedJavascript());
    }

    @Test
    public void propsAreReturnedByInitPropsThenPushedToItsCallback()
    {
        BridgeProps<Object> props = new BridgeProps<>(mView).jsInterface("Props");
        // Before anything is sent, initProps returns an empty JSON object.
        assertEquals("{}", props.initProps("onProps"));
        props.send(Collections.singletonMap("user", "Ann"));
        assertEquals("{\"user\":\"Ann\"}", props.initProps("onProps"));

        // A send is expected to reach the page as a call to the named callback, with the JSON
        // passed as a single-quoted string.
        props.send(Collections.singletonMap("user", "Bo"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onProps('{\"user\":\"Bo\"}')", mWebView.getLastEvaluatedJavascript());
    }
}
