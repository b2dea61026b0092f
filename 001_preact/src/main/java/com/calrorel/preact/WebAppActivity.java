package com.calrorel.preact;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class WebAppActivity extends Activity {
    public static class LoadRequest {
        public final String assetsFolderPath;
        public final String url;


        public LoadRequest(String assetsFolderPath, String url) {
            this.assetsFolderPath = assetsFolderPath;
            this.url = url;
        }

        public LoadRequest(LoadRequest request) {
            this(request.assetsFolderPath, request.url);
        }

        public LoadRequest() {
            this(null, null);
        }

        /**
         * Fields set in the given request win; null fields fall back to this one. A null request
         * returns this unchanged.
         */
        public LoadRequest overlay(LoadRequest request) {
            if (request == null) {
                return this;
            }
            String folder = request.assetsFolderPath != null ? request.assetsFolderPath : this.assetsFolderPath;
            String url = request.url != null ? request.url : this.url;
            return new LoadRequest(folder, url);
        }

        public boolean shouldLoadFromAssets() {
            return this.assetsFolderPath != null;
        }
    }

    private WebAppView mWebAppView;

    protected WebAppView getWebAppView() {
        return mWebAppView;
    }

    private LoadRequest mLoadRequest = new LoadRequest();
    public WebAppActivity setLoadRequest(LoadRequest request){
        mLoadRequest = request;
        return this;
    }

    /**
     * Reads app_assetsFolder and app_url from this activity's manifest meta-data; any failure or
     * missing bundle yields an all-null request.
     */
    protected LoadRequest getLoadRequestFromMetaData() {
        try {
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                final String appFolderValKey = "app_assetsFolder";
                final String appUrlValKey = "app_url";
                String appFolderVal = bundle.getString(appFolderValKey);
                String appUrlVal = bundle.getString(appUrlValKey);
                return new LoadRequest(appFolderVal, appUrlVal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LoadRequest();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebAppView = onCreateContentView();
        onWebAppLoad();
    }

    protected WebAppView onCreateContentView() {
        setContentView(R.layout.web_app_activity);
        // The layout must contain a WebAppView with id web_app, or mWebAppView is null and load
        // fails.
        return findViewById(R.id.web_app);
    }

    protected void onWebAppLoad() {
        // Manifest meta-data gives defaults and any request set via setLoadRequest overrides them
        // field by field, so setLoadRequest must run before onCreate to take effect.
        load(this.getLoadRequestFromMetaData().overlay(mLoadRequest));
    }

    public void load(LoadRequest request) {
        // A non-null assets folder means serve from assets with url as the remote base; otherwise
        // url is loaded directly.
        if (request.shouldLoadFromAssets()) {
            mWebAppView.loadFromAssets(request.assetsFolderPath, request.url);
        } else {
            mWebAppView.loadUrl(request.url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back before the view exists falls through to normal activity handling.
        if (mWebAppView == null) {
            super.onBackPressed();
        } else {
            if (mWebAppView.canGoBack()) {
                mWebAppView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }
}
