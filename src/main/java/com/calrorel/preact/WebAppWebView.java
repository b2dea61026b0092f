/*
 * WebView that turns on JavaScript, DOM storage and caching, and reports each load as a start,
 * complete or failed event on three subjects. loadUrl and loadFromAssets both record the load mode
 * and emit a start. In ASSETS mode the nested client maps request URLs that contain the remote URL
 * onto files under a local assets directory, with the root mapped to index.html. The client clears
 * its error list on page start and records each reported error. On page finish it emits complete
 * if no error was recorded, and failed otherwise.
 */
package com.calrorel.preact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * This is the android system web view wrapped to support some debugging features.
 */
public class WebAppWebView extends WebView
{
    public static final String LOAD_START = "LOAD_START";
    public static final String LOAD_COMPLETE = "LOAD_COMPLETE";
    public static final String LOAD_ERROR = "LOAD_ERROR";

    /**
     * A PublishSubject delivers only events sent after subscribing. The Boolean payload is ignored
     * and mapped to a constant tag.
     */
    private final PublishSubject<Boolean> mLoadStartStream = PublishSubject.create();
    public Observable<String> getLoadStartStream()
    {
        return mLoadStartStream.map(b -> LOAD_START);
    }

    private final PublishSubject<Boolean> mLoadCompleteStream = PublishSubject.create();
    public Observable<String> getLoadCompleteStream()
    {
        return mLoadCompleteStream.map(b -> LOAD_COMPLETE);
    }

    private final PublishSubject<Boolean> mLoadFailedStream = PublishSubject.create();
    public Observable<String> getLoadFailedStream()
    {
        return mLoadFailedStream.map(b -> LOAD_ERROR);
    }

    protected static String cleanUri(String uri)
    {
        return uri
            // collapse double slashes that do not follow a scheme
            .replaceAll("(?<!:)//", "/");
    }

    public static String pathForRequest(String requestUrl, String localDir, String remoteUrl) {
        // matches needs the whole remoteUrl to fit, so it must contain "://" with text on both
        // sides. Otherwise the request URL is returned untouched.
        if (localDir == null || localDir.isEmpty() || remoteUrl == null || remoteUrl.isEmpty() || !remoteUrl.matches(".+://.+?(/|$)")) {
            return requestUrl;
        }
        // the request does not match the remote url
        if (!requestUrl.contains(remoteUrl)) {
            return requestUrl;
        }
        String asset = "";
        // remoteUrl is split on literally; the part after its first occurrence becomes the asset path.
        String[] requestSplit = requestUrl.split(Pattern.quote(remoteUrl));
        if(requestSplit.length > 1) {
            asset = requestSplit[1];
        }
        // Remote asset is empty, / or remoteUrl: fetch index page
        if (asset.contentEquals("") || asset.contentEquals("/") || asset.contentEquals(remoteUrl)) {
            asset = "index.html";
        }
        return cleanUri(localDir + "/" + asset);
    }

    public enum LoadMode {
        URL,
        ASSETS,
    }

    /**
     * Starts as URL, so no request is intercepted until loadFromAssets is called.
     */
    private LoadMode mLoadMode = LoadMode.URL;
    private String mLocalDirectory;
    private String mRemoteUrl;

    protected LoadMode getLoadMode() {
        return mLoadMode;
    }

    protected String getLocalDirectory() {
        return mLocalDirectory;
    }

    protected String getRemoteUrl() {
        return mRemoteUrl;
    }

    public WebAppWebView(Context context)
    {
        super(context);
        configure();
    }

    public WebAppWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        configure();
    }

    public WebAppWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        configure();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WebAppWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    public WebAppWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        configure();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configure()
    {
        // The client keeps a reference to this view and reads the debug flag from its context when
        // it is constructed.
        setWebViewClient(new WebViewClient(this));
        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        // Cached copies are used even when expired, and the network is used only when nothing is
        // cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAppCachePath(getContext().getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
    }

    public void loadFromAssets(String directory, String remoteUrl) {
        // Set before loading, so the first intercepted request already sees ASSETS and the
        // directory.
        mLoadMode = LoadMode.ASSETS;
        mLocalDirectory = directory;
        mRemoteUrl = remoteUrl;
        // remoteUrl is used as a format string, so a %s in it is replaced by the directory.
        // Without a format specifier the URL is loaded as given.
        String url = String.format(remoteUrl, directory);
        // An assets load sends the same start event as loadUrl.
        mLoadStartStream.onNext(true);
        // super.loadUrl is called so that the override below does not reset the mode to URL or
        // emit a second start.
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url)
    {
        // Switching back to URL mode stops asset interception for this and later requests.
        mLoadMode = LoadMode.URL;
        mRemoteUrl = url;
        mLoadStartStream.onNext(true);
        super.loadUrl(url);
    }

    public static class WebViewClient extends android.webkit.WebViewClient  {
        private final WebAppWebView mPWA;
        private final boolean mIsDebugMode;

        WebViewClient(WebAppWebView pwa)
        {
            mPWA = pwa;
            // Read once, so changing the resource takes effect only for newly created views.
            mIsDebugMode = Config.isDebug(mPWA.getContext());
        }

        private String getMimeTypeForExtension(String extension) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
            // Fallback for when the platform map has no entry for "js". Other unknown extensions
            // keep a null MIME type.
            if (mimeType == null && extension.contentEquals("js")) {
                mimeType = "text/javascript";
            }
            return mimeType;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Interception happens only in ASSETS mode and only on API 21 and up, where this
            // overload exists.
            if (mPWA.getLoadMode() == LoadMode.ASSETS) {
                return shouldInterceptRequestFromAssets(view, request);
            }
            return super.shouldInterceptRequest(view, request);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        private WebResourceResponse shouldInterceptRequestFromAssets(WebView view, WebResourceRequest request) {
            String assetPath = pathForRequest(request.getUrl().toString(), mPWA.getLocalDirectory(), mPWA.getRemoteUrl());
            try {
                // A missing asset throws here, and the catch falls back to the default handling,
                // which lets the WebView fetch the URL itself.
                InputStream inputStream = mPWA.getContext().getAssets().open(assetPath);
                String extension = MimeTypeMap.getFileExtensionFromUrl(assetPath);
                String mimeType = getMimeTypeForExtension(extension);
                return new WebResourceResponse(mimeType, "UTF-8", inputStream);
            } catch (Exception e) {
                return super.shouldInterceptRequest(view, request);
            }
        }

        /**
         * Holds the errors reported for the current page, and onPageStarted clears it, so each
         * page is judged only by its own errors.
         */
        private final ArrayList<WebResourceError> mLoadingErrors = new ArrayList<>();
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            mLoadingErrors.clear();
            if(mIsDebugMode) {
                Config.log("WebViewClient", "onPageStarted:" + url);
            }
        }
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // Any error recorded since the page started, whether for the page or a resource, turns
            // the finish into a failure event.
            if (mLoadingErrors.size() == 0)
            {
                mPWA.mLoadCompleteStream.onNext(true);
            }
            else
            {
                mPWA.mLoadFailedStream.onNext(true);
            }
            if(mIsDebugMode) {
                Config.log("WebViewClient", "onPageFinished:" + url);
            }
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            super.onReceivedError(view, request, error);
            // Only the count matters to onPageFinished. The stored errors themselves are not read
            // again.
            mLoadingErrors.add(error);
            if(mIsDebugMode) {
                Config.log("WebViewClient", "onReceivedError:" + error.getDescription().toString());
            }
        }
    }
}
