package com.calrorel.preact;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.InputStream;

public class WebAppView extends WebView {

    public static String cleanUri(String uri) {
        return uri.replaceAll("(?<!:)//", "/");
    }

    public static String pathForRequest(String requestUrl, String localDir, String remoteUrl) {
        if (localDir == null || localDir.isEmpty() || remoteUrl == null || remoteUrl.isEmpty() || !remoteUrl.matches(".+://.+?(/|$)")) {
            return requestUrl;
        }
        // the request does not match the remote url
        if (!requestUrl.contains(remoteUrl)) {
            return requestUrl;
        }
        String asset = "";
        // split treats remoteUrl as a regex, so its dots and other metacharacters match loosely;
        // the part after the first match becomes the asset path.
        String[] requestSplit = requestUrl.split(remoteUrl);
        if(requestSplit.length > 1) {
            asset = requestSplit[1];
        }
        // Remote asset is empty, / or remoteUrl: fetch index page
        if (asset.contentEquals("") || asset.contentEquals("/") || asset.contentEquals(remoteUrl)) {
            asset = "index.html";
        }
        String r = cleanUri(localDir + "/" + asset);
        return r;
    }

    public static class WebViewClient extends android.webkit.WebViewClient {

        private final WebAppView mPWA;

        private String getMimeTypeForExtension(String extension) {
            MimeTypeMap mMimeTypeMap = MimeTypeMap.getSingleton();
            String mimeType = mMimeTypeMap.getMimeTypeFromExtension(extension);
            // Some MimeTypeMap versions lack a js entry, so a type is supplied explicitly.
            if (mimeType == null && extension.contentEquals("js")) {
                mimeType = "text/javascript";
            }
            return mimeType;
        }

        public WebViewClient(WebAppView pwa) {
            this.mPWA = pwa;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Only assets mode is intercepted; URL mode loads everything normally.
            if (mPWA.getLoadMode() == LoadMode.ASSETS) {
                return shouldInterceptRequestFromAssets(view, request);
            }
            return super.shouldInterceptRequest(view, request);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        private WebResourceResponse shouldInterceptRequestFromAssets(WebView view, WebResourceRequest request) {
            String assetPath = pathForRequest(request.getUrl().toString(), mPWA.getLocalDirectory(), mPWA.getRemoteUrl());
            try {
                InputStream inputStream = mPWA.getContext().getAssets().open(assetPath);
                String extension = MimeTypeMap.getFileExtensionFromUrl(assetPath);
                String mimeType = getMimeTypeForExtension(extension);
                return new WebResourceResponse(mimeType, "UTF-8", inputStream);
            } catch (Exception e) {
                // Any asset missing or unreadable falls back to default network loading.
                return super.shouldInterceptRequest(view, request);
            }
        }
    }

    public enum LoadMode {
        URL,
        ASSETS,
    }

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

    public WebAppView(Context context) {
        super(context);
        configure();
    }

    public WebAppView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public WebAppView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WebAppView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    public WebAppView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        configure();
    }

    private void configure() {
        // Installs the asset-intercepting client for every constructor, so assets mode works
        // however the view is created.
        this.setWebViewClient(new WebViewClient(this));
        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setDomStorageEnabled(true);
    }

    public void loadFromAssets(String directory, String remoteUrl) {
        mLoadMode = LoadMode.ASSETS;
        mLocalDirectory = directory;
        mRemoteUrl = remoteUrl;
        // remoteUrl is a format string; a %s in it is replaced with the directory.
        String url = String.format(remoteUrl, directory);
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url) {
        // Leaving assets mode here stops interception of later requests.
        mLoadMode = LoadMode.URL;
        mRemoteUrl = url;
        super.loadUrl(url);
    }
}
