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
    public static class LoadRequest
    {
        public final String url;
        public LoadRequest(String url)
        {
            this.url = url;
        }
        public LoadRequest()
        {
            this.url = null;
        }
    }

    private WebAppView mWebAppView;
    protected WebAppView getWebAppView()
    {
        return mWebAppView;
    }
    protected LoadRequest getLoadRequestFromMetaData()
    {
        try
        {
            // Meta data is read from this activity's own manifest entry. Any failure is printed
            // and gives an empty request.
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            if (aBundle != null)
            {
                // If the key is missing, data is null and load() then does nothing.
                String data = aBundle.getString("app_url");
                return new LoadRequest(data);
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
        // The content view must exist before onWebAppLoad, since load() uses mWebAppView.
        mWebAppView = onCreateContentView();
        onWebAppLoad();
    }
    protected WebAppView onCreateContentView()
    {
        setContentView(R.layout.web_app_activity);
        return findViewById(R.id.web_app);
    }
    protected void onWebAppLoad()
    {
        load(getLoadRequestFromMetaData());
    }
    public void load(LoadRequest loadRequest)
    {
        // A request with no URL leaves the view showing its loading state.
        if (loadRequest.url != null)
        {
            mWebAppView.load(loadRequest.url);
        }
    }

    @Override
    public void onBackPressed()
    {
        // A subclass can return null from onCreateContentView, so back falls through to the
        // activity.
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
        mWebAppView
            .onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mWebAppView
            .onResume();
    }

    @Override
    public void onDestroy()
    {
        // The view is destroyed before super.onDestroy so its streams are disposed while the
        // activity still exists.
        mWebAppView
            .destroy();
        super.onDestroy();
    }
}
