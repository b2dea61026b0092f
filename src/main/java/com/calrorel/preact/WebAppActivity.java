/*
 * Activity that hosts a WebAppView and loads it once at creation. It builds the load request from
 * the manifest meta-data, with any request set in code laid over it. It then loads from assets if
 * a folder is given, or else from the URL. Back, pause, resume and destroy are passed on to the
 * view so the web content follows the activity lifecycle.
 */
package com.calrorel.preact;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * This is an example activity that you can use
 * (in your AndroidManifest.xml):
 * <pre>
 * <activity
 * android:name="com.calrorel.preact.WebAppActivity"
 * android:launchMode="singleTop"
 * android:theme="@style/AppTheme.NoActionBar">
 * <meta-data android:name="app_url" android:value="https://app.example/app/" />
 * </activity>
 * </pre>
 * If you want to open a different URL you can override the
 * onWebAppLoad() method.
 */
public class WebAppActivity extends Activity
{
    /**
     * A pair of asset folder and URL in which null means "not set". overlay relies on this to
     * merge two requests.
     */
    public static class LoadRequest
    {
        public final String assetsFolderPath;
        public final String url;


        public LoadRequest(String assetsFolderPath, String url) {
            this.assetsFolderPath = assetsFolderPath;
            this.url = url;
        }

        public LoadRequest(LoadRequest request) {
            this(request.assetsFolderPath, request.url);
        }

        public LoadRequest(String url)
        {
            this(null, url);
        }
        public LoadRequest()
        {
            this(null, null);
        }

        public LoadRequest overlay(LoadRequest request) {
            if (request == null) {
                return this;
            }
            String folder = request.assetsFolderPath != null ? request.assetsFolderPath : this.assetsFolderPath;
            String url = request.url != null ? request.url : this.url;
            return new LoadRequest(folder, url);
        }

        /**
         * A folder alone selects asset mode, even when url is null.
         */
        public boolean shouldLoadFromAssets() {
            return this.assetsFolderPath != null;
        }
    }

    private WebAppView mWebAppView;
    protected WebAppView getWebAppView()
    {
        return mWebAppView;
    }

    private LoadRequest mLoadRequest = new LoadRequest();
    /**
     * Read only in onCreate, so it must be set before then to affect the first load. A null
     * request makes overlay keep the meta-data values unchanged.
     */
    public WebAppActivity setLoadRequest(LoadRequest request){
        mLoadRequest = request;
        return this;
    }

    protected LoadRequest getLoadRequestFromMetaData()
    {
        try
        {
            // getActivityInfo throws NameNotFoundException if the component is not found. Any
            // exception here is printed and an empty request is returned.
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null)
            {
                // If a key is missing, its field is null; with neither, load() then does nothing.
                final String appFolderValKey = "app_assetsFolder";
                final String appUrlValKey = "app_url";
                String appFolderVal = bundle.getString(appFolderValKey);
                String appUrlVal = bundle.getString(appUrlValKey);
                return new LoadRequest(appFolderVal, appUrlVal);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return new LoadRequest();
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The view must exist before onWebAppLoad, because load calls it without a null check.
        mWebAppView = onCreateContentView();
        onWebAppLoad();
    }
    /**
     * An override must return a non-null WebAppView, or load fails.
     */
    protected WebAppView onCreateContentView()
    {
        setContentView(R.layout.web_app_activity);
        return findViewById(R.id.web_app);
    }
    protected void onWebAppLoad()
    {
        load(this.getLoadRequestFromMetaData().overlay(mLoadRequest));
    }
    public void load(LoadRequest loadRequest)
    {
        // Asset mode is checked first, and the url is passed on as the remote URL that requests
        // are matched against.
        if (loadRequest.shouldLoadFromAssets()) {
            mWebAppView.loadFromAssets(loadRequest.assetsFolderPath, loadRequest.url);
            return;
        }
        if (loadRequest.url != null)
        {
            mWebAppView.load(loadRequest.url);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Guards the case where the view was never created, so back falls through to the default
        // behaviour.
        if (mWebAppView == null)
        {
            super.onBackPressed();
        }
        else if (mWebAppView.canGoBack())
        {
            mWebAppView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mWebAppView != null)
        {
            mWebAppView
                .onPause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mWebAppView != null)
        {
            mWebAppView
                .onResume();
        }
    }

    @Override
    public void onDestroy()
    {
        // Tears down the view before the activity finishes its own destroy.
        if (mWebAppView != null)
        {
            mWebAppView
                .destroy();
        }
        super.onDestroy();
    }
}
