package com.calrorel.preact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

/**
 * A web app view is like a web view, but with network-up/network-down
 * state handling and a view that your app shows when the web app is not loaded.
 */
public class WebAppView extends FrameLayout
{
    private static final String ON_RESUME = "onResume";
    private static final String ON_PAUSE = "onPause";
    private CompositeDisposable mDisposeBag = new CompositeDisposable();
    private WebAppWebView mWebView;
    /**
     * Kept so that reload() can retry the last URL after a failure.
     */
    private String mUrl; // for reloading the content
    private View mLoadingWebAppView; // view while loading web app
    private boolean mLoadingVisible = false;
    /**
     * Give the user a way to control their network settings.
     * @param context the context that wil be used to launch the settings
     */
    public static void showNetworkSettings(Context context)
    {
        try
        {
            context.startActivity(
                new Intent(Settings.ACTION_WIRELESS_SETTINGS)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        catch (Exception ignored) {}
    }
    /**
     * @return the web app wrapped by this view
     */
    public WebAppWebView getWebView()
    {
        return mWebView;
    }
    /**
     * private life cycle stream used internally.
     */
    private final BehaviorSubject<String> mLifeCycleSubject = BehaviorSubject.create();
    /**
     * The web app has finished loading.
     */
    private final BehaviorSubject<Boolean> mAppLoadedSubject = BehaviorSubject.createDefault(false);
    public WebAppView(@NonNull Context context)
    {
        super(context);
        initView();
    }

    public WebAppView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public WebAppView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WebAppView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }
    /**
     * The loading view shows while the app is loading.
     * Implement this interface to customize the UI.
     */
    public interface WebAppLoadingView
    {
        /**
         * Why the web app failed to load.
         */
        enum FailReason
        {
            NO_NETWORK, APP
        }
        void onLoadStart();
        void onLoadComplete();
        void onLoadFailed(FailReason failReason);
    }
    private void loadingViewLoadStart()
    {
        // isInstance is false for null, so the null check is redundant. A loading view that does
        // not implement WebAppLoadingView only gets shown and hidden, with no callbacks.
        if (mLoadingWebAppView != null && WebAppLoadingView.class.isInstance(mLoadingWebAppView))
        {
            ((WebAppLoadingView)mLoadingWebAppView).onLoadStart();
        }
    }
    private void loadingViewLoadComplete()
    {
        if (mLoadingWebAppView != null && WebAppLoadingView.class.isInstance(mLoadingWebAppView))
        {
            ((WebAppLoadingView)mLoadingWebAppView).onLoadComplete();
        }
    }
    private void loadingViewLoadFailed(WebAppLoadingView.FailReason failReason)
    {
        if (mLoadingWebAppView != null && WebAppLoadingView.class.isInstance(mLoadingWebAppView))
        {
            ((WebAppLoadingView)mLoadingWebAppView).onLoadFailed(failReason);
        }
    }
    /**
     * Set the view that is displayed while the web app is loading.
     * If this is a class the implements the WebAppLoadingView interface
     * the view will get some callbacks with the current progress so
     * you can show a progress bar or change the text.
     * @param view the loading view
     */
    public View setLoadingView(View view)
    {
        // Replacing the loading view removes the old one first, so at most one loading view is a
        // child.
        if (mLoadingWebAppView != null)
        {
            removeView(mLoadingWebAppView);
        }
        mLoadingWebAppView = view;
        addView(mLoadingWebAppView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The new view takes on the current visible state at once.
        updateLoadingViewVisible();
        return mLoadingWebAppView;
    }
    private void setLoadingViewVisible(Boolean isVisible)
    {
        mLoadingVisible = isVisible;
        updateLoadingViewVisible();
    }
    private void updateLoadingViewVisible()
    {
        // The loading view and the web view are always shown in opposite states. This needs both
        // fields set, which is why initView adds the web view before the first setLoadingView.
        mLoadingWebAppView.setVisibility(mLoadingVisible ? VISIBLE : INVISIBLE);
        mWebView.setVisibility(mLoadingVisible ? INVISIBLE : VISIBLE);
    }
    @SuppressLint("InflateParams")
    private void initView()
    {
        mWebView = new WebAppWebView(getContext());
        // The web view stays hidden until the first load completes.
        mWebView.setVisibility(INVISIBLE);
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setLoadingView(new DefaultWebAppLoadingView(getContext()));
        setLoadingViewVisible(true);
        /*
         * forward the lifecycle events to the hosted web view
         */
        mDisposeBag.add(mLifeCycleSubject
            .distinctUntilChanged()
            .filter(event -> ON_PAUSE.contentEquals(event))
            .doOnNext(event -> mWebView.onPause())
            .subscribe());
        mDisposeBag.add(mLifeCycleSubject
            .distinctUntilChanged()
            .filter(event -> ON_RESUME.contentEquals(event))
            .doOnNext(event -> mWebView.onResume())
            .subscribe());
        /*
         * display the loading view (if loading) and
         * display the web content (if loaded)
         */
        mDisposeBag.add(mWebView
            .getLoadStartStream()
            .subscribe(event ->
            {
                loadingViewLoadStart();
                setLoadingViewVisible(true);
            }));
        mDisposeBag.add(mWebView
            .getLoadCompleteStream()
            .doOnNext(event -> mAppLoadedSubject.onNext(true))
            .subscribe(event ->
            {
                loadingViewLoadComplete();
                setLoadingViewVisible(false);
            }));
        mDisposeBag.add(mWebView
            .getLoadFailedStream()
            .subscribe(event ->
            {
                // Continue to show the loading view (with an errors)
                setLoadingViewVisible(true);
                // NOTE: The next section is for detecting when
                // a load failure is due to network issues
            })); // end when load failed
        /*
         * When a load fails and the user is connected, an app error
         * is shown and the load is retried after a short delay.
         * When the user is not connected, the network settings button
         * is shown and the load is retried once the view resumes and
         * the network is available again.  A new load start cancels
         * any pending retry.
         */
        mDisposeBag.add(Observable
            .merge(
                mWebView
                    .getLoadFailedStream(),
                mWebView
                    .getLoadStartStream()
           )
            .switchMap(loadEvent -> Single
                .just(loadEvent)
                .filter(e -> WebAppWebView.LOAD_ERROR.contentEquals(e))
                .flatMapObservable(loadAttemptFailedEvent ->
                {
                    // Connectivity is checked once, at the time of the failure, and picks which
                    // retry path is used.
                    if (NetworkConnectivity.isConnected(getContext()))
                    {
                        loadingViewLoadFailed(WebAppLoadingView.FailReason.APP);
                        // With a connection, one reload is done 10 seconds later on the main
                        // thread. If that fails too, the cycle repeats every 10 seconds.
                        final long FUTURE_TIMEFRAME = 10; // seconds
                        return Single
                            .timer(FUTURE_TIMEFRAME, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .map(t -> true)
                            .toObservable();
                    }
                    else
                    {
                        loadingViewLoadFailed(WebAppLoadingView.FailReason.NO_NETWORK);
                        // mLifeCycleSubject is a BehaviorSubject, so its last event is replayed at
                        // once. If the view is already resumed, the connectivity stream is watched
                        // right away, and a pause cancels that watch.
                        return mLifeCycleSubject
                            .switchMap(lifeCycleEvent -> Single
                                .just(lifeCycleEvent)
                                .filter(le -> le.contentEquals(ON_RESUME))
                                .flatMapObservable(le -> NetworkConnectivity.getConnectivityStream(getContext()))
                            );
                    }
                })
            )
            .filter(isNetworkAvailable -> isNetworkAvailable)
            .doOnNext(isNetworkAvailable ->
            {
                // retry the last url
                reload();
            })
            .subscribe());
    }
    public void onPause()
    {
        mLifeCycleSubject.onNext(ON_PAUSE);
    }
    public void onResume()
    {
        mLifeCycleSubject.onNext(ON_RESUME);
    }
    public void destroy()
    {
        // Disposing the bag stops the pending retries before the web view is destroyed, so reload
        // cannot reach a destroyed view.
        mDisposeBag.dispose();
        mWebView.destroy();
    }
    public void reload()
    {
        // Before any load, mUrl is null and that null is passed on to loadUrl.
        // An assets load is repeated as an assets load.
        if (mWebView.getLoadMode() == WebAppWebView.LoadMode.ASSETS)
        {
            loadFromAssets(mWebView.getLocalDirectory(), mUrl);
        }
        else
        {
            load(mUrl);
        }
    }
    public void loadFromAssets(String directory, String remoteUrl)
    {
        mUrl = remoteUrl;
        mWebView.loadFromAssets(directory, remoteUrl);
    }
    public void load(String url)
    {
        mUrl = url;
        mWebView.loadUrl(url);
    }
    public boolean canGoBack()
    {
        return mWebView.canGoBack();
    }
    public void goBack()
    {
        mWebView.goBack();
    }
}
