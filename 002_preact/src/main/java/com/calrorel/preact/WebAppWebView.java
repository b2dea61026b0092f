package com.calrorel.preact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

/**
 * This is the android system web view wrapped to support some debugging features.
 */
public class WebAppWebView extends WebView
{
    public static final String LOAD_START = "LOAD_START";
    public static final String LOAD_COMPLETE = "LOAD_COMPLETE";
    public static final String LOAD_ERROR = "LOAD_ERROR";

    private final PublishSubject<Boolean> mLoadStartStream = PublishSubject.create();
    public Observable<String> getLoadStartStream()
    {
        // Each subscriber gets events only from the time it subscribes, since PublishSubject does
        // not replay.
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

    @SuppressLint("SetJavaScriptEnabled")
    private void configure()
    {
        // The client is set before loading so that page start, finish and error callbacks feed the
        // load streams.
        setWebViewClient(new WebViewClient(this));
        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        // Cached content is used even when stale, and the network is only tried on a cache miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAppCachePath(getContext().getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
    }

    @Override
    public void loadUrl(String url)
    {
        // The start event is sent before the load begins, so WebAppView cancels any pending retry
        // and shows the loading view first. Calls that bypass this loadUrl send no start event.
        mLoadStartStream.onNext(true);
        super.loadUrl(url);
    }

    public static class WebViewClient extends android.webkit.WebViewClient  {
        private final WebAppWebView mPWA;
        private final boolean mIsDebugMode;

        WebViewClient(WebAppWebView pwa)
        {
            mPWA = pwa;
            // The debug flag is read once here, so the client must be built with a context whose
            // app defines the WebAppView_debug resource.
            mIsDebugMode = Config.isDebug(mPWA.getContext());
        }

        private final ArrayList<WebResourceError> mLoadingErrors = new ArrayList<>();
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            // Errors are counted per page, so each new page starts with an empty list.
            mLoadingErrors.clear();
            if(mIsDebugMode) {
                Config.log("WebViewClient", "onPageStarted:" + url);
            }
        }
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // A page finishes as a failure if any error was recorded since it started, including
            // errors for subresources.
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

        /**
         * This overload only exists from API M on, so on older versions no error is recorded and
         * every finish counts as complete.
         */
        @Override
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            super.onReceivedError(view, request, error);
            mLoadingErrors.add(error);
            if(mIsDebugMode) {
                Config.log("WebViewClient", "onReceivedError:" + error.getDescription().toString());
            }
        }
    }
}
