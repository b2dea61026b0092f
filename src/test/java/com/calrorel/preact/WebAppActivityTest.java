/*
 * Exercises WebAppActivity under Robolectric. It covers the URL loaded from manifest metadata, how
 * Back is split between WebView history and finishing, and lifecycle handling without a web view.
 * It also checks serving the web app from APK assets and the LoadRequest merge rules. The assets
 * tests call the WebView client through WebEngine because the shadow WebView fetches nothing, and
 * pathForRequest is checked on its own as a pure string mapping.
 */
package com.calrorel.preact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebAppActivityTest
{
    /**
     * The URL the test manifest's app_url metadata is expected to name. The assets tests reuse it
     * as the remote address that maps onto the assets folder.
     */
    private static final String APP_URL = "https://app.example/app/";

    @Test
    public void startLoadsTheManifestAppUrl()
    {
        WebAppActivity activity = Robolectric.setupActivity(WebAppActivity.class);
        assertEquals(APP_URL, shadowOf(activity.getWebAppView().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void startWithoutAppUrlLoadsNothingAndKeepsLoading() throws Exception
    {
        // The app_url entry is removed and the changed info written back to the shadow package
        // manager before the activity is created, so the activity started below sees no URL.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), WebAppActivity.class);
        ActivityInfo info = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
        info.metaData.remove("app_url");
        shadowOf(pm).addOrUpdateActivity(info);

        WebAppActivity activity = Robolectric.setupActivity(WebAppActivity.class);
        // With no URL nothing is loaded, so the progress view stays shown and the web view stays
        // hidden.
        assertNull(shadowOf(activity.getWebAppView().getWebView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, activity.getWebAppView().getWebView().getVisibility());
    }

    @Test
    public void backGoesBackInTheWebViewOnlyWhenItCan()
    {
        WebAppActivity activity = Robolectric.setupActivity(WebAppActivity.class);
        ShadowWebView webView = shadowOf(activity.getWebAppView().getWebView());
        // When the WebView can go back, Back must call goBack once and keep the activity open.
        // When it can't, the goBack count stays at 1 and the activity finishes instead.
        webView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /**
     * Its onCreateContentView returns null, which checks that WebAppActivity's lifecycle steps
     * cope with a missing WebAppView.
     */
    public static class NoWebAppViewActivity extends WebAppActivity
    {
        @Override
        protected WebAppView onCreateContentView()
        {
            return null;
        }
    }

    @Test
    public void activityWithoutAWebAppViewPausesResumesAndIsDestroyed()
    {
        ActivityController<NoWebAppViewActivity> controller = Robolectric.buildActivity(NoWebAppViewActivity.class);
        // Drives the whole lifecycle, including a second pause, through to destroy. The test
        // passes only if none of these steps throws.
        controller.setup().pause().resume().pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void assetsLoadServesTheWebAppFromTheApkAssets() throws Exception
    {
        ActivityController<WebAppActivity> controller = Robolectric.buildActivity(WebAppActivity.class);
        // The request is set on the built but not yet created activity, so at setup it replaces
        // the manifest URL.
        controller.get().setLoadRequest(new WebAppActivity.LoadRequest("app", APP_URL));
        WebAppWebView webView = controller.setup().get().getWebAppView().getWebView();
        assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());

        // A request for APP_URL itself maps to index.html in the app folder.
        WebResourceResponse index = WebEngine.request(webView, APP_URL);
        assertEquals(asset("app/index.html"), read(index.getData()));
        assertEquals("text/html", index.getMimeType());
        WebResourceResponse js = WebEngine.request(webView, APP_URL + "app.js");
        assertEquals(asset("app/app.js"), read(js.getData()));
        assertEquals("text/javascript", js.getMimeType());
        // A path under APP_URL with no matching asset, and any URL on another host, are expected
        // to return null, which leaves the WebView to fetch them itself.
        assertNull(WebEngine.request(webView, APP_URL + "missing.js"));
        assertNull(WebEngine.request(webView, "https://other.example/app.js"));

        // A plain load leaves assets mode: nothing is intercepted then.
        webView.loadUrl(APP_URL);
        assertNull(WebEngine.request(webView, APP_URL + "app.js"));
    }

    @Test
    public void pathForRequestMapsRequestsUnderTheRemoteUrlToTheAssetsFolder()
    {
        // Several inputs are expected to come back unchanged: a null assets folder, a remote URL
        // written without a scheme, and a request on another host.
        assertEquals(APP_URL, WebAppWebView.pathForRequest(APP_URL, null, APP_URL));
        assertEquals(APP_URL, WebAppWebView.pathForRequest(APP_URL, "app", "app.example/app/"));
        assertEquals("https://other.example/", WebAppWebView.pathForRequest("https://other.example/", "app", APP_URL));
        // The remote URL maps to index.html with or without its trailing slash. The last case
        // shows the doubled slash collapsed and the folder's trailing slash tolerated, giving
        // app/js/main.js.
        assertEquals("app/index.html", WebAppWebView.pathForRequest(APP_URL, "app", APP_URL));
        assertEquals("app/index.html", WebAppWebView.pathForRequest(APP_URL, "app", "https://app.example/app"));
        assertEquals("app/js/main.js", WebAppWebView.pathForRequest(APP_URL + "js//main.js", "app/", APP_URL));
    }

    @Test
    public void overlayLetsSetFieldsWinAndNullFieldsFallBack()
    {
        WebAppActivity.LoadRequest base = new WebAppActivity.LoadRequest("app", APP_URL);
        // overlay(null) returns the same instance, not a copy.
        assertSame(base, base.overlay(null));

        // The overlay's url replaces the base's while the base's assets folder survives, so
        // loading from assets stays on.
        WebAppActivity.LoadRequest url = base.overlay(new WebAppActivity.LoadRequest("https://other.example/"));
        assertEquals("app", url.assetsFolderPath);
        assertEquals("https://other.example/", url.url);
        assertTrue(url.shouldLoadFromAssets());

        // The reverse case: the overlay has a folder but a null url, so the folder is taken and
        // the base's url is kept.
        WebAppActivity.LoadRequest folder = new WebAppActivity.LoadRequest(APP_URL).overlay(new WebAppActivity.LoadRequest("web", null));
        assertEquals("web", folder.assetsFolderPath);
        assertEquals(APP_URL, folder.url);
        // A request built from a URL alone is not an assets load.
        assertFalse(new WebAppActivity.LoadRequest(APP_URL).shouldLoadFromAssets());
    }

    /**
     * Reads the whole stream into one string, because the \A delimiter matches only at the start
     * of input. On an empty stream, next() throws NoSuchElementException.
     */
    static String read(InputStream in)
    {
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    static String asset(String path) throws Exception
    {
        // The expected asset content, read from the test application's assets for comparison with
        // what the client served.
        return read(RuntimeEnvironment.getApplication().getAssets().open(path));
    }
}
