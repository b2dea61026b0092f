/*
 * Tests WebAppView's loading view, retry and lifecycle behaviour inside a Robolectric
 * WebAppActivity. RxJava's computation scheduler is replaced with a TestScheduler, so retry delays
 * advance only when advance() is called. Each test subscribes to the web view's load-start stream
 * to count reloads. Page outcomes come from WebEngine.finish, and connectivity is faked by setting
 * the shadow ConnectivityManager's active network and broadcasting CONNECTIVITY_ACTION.
 */
package com.calrorel.preact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class WebAppViewTest
{
    private final TestScheduler mScheduler = new TestScheduler();
    private ActivityController<WebAppActivity> mController;
    private WebAppView mView;
    private WebAppWebView mWebView;
    private TestObserver<String> mLoads;

    @Before
    public void start()
    {
        // Installed before the activity is built so that computation-scheduled timers the view
        // creates use mScheduler. The @After reset restores the default for other tests.
        RxJavaPlugins.setComputationSchedulerHandler(s -> mScheduler);
        mController = Robolectric.buildActivity(WebAppActivity.class).setup();
        mView = mController.get().getWebAppView();
        mWebView = mView.getWebView();
        // Subscribed after setup, and the tests expect no values until a retry or a new load
        // starts.
        mLoads = mWebView.getLoadStartStream().test();
    }

    @After
    public void reset()
    {
        RxJavaPlugins.reset();
    }

    @Test
    public void completeLoadHidesTheLoadingViewAndShowsTheWebApp()
    {
        assertEquals(View.VISIBLE, mController.get().findViewById(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, mController.get().findViewById(R.id.network_button).getVisibility());
        // The message text is empty before any page outcome.
        assertEquals("", message());
        WebEngine.finish(mWebView, false);
        assertEquals(str(R.string.webappview_app_loading_complete), message());
        assertEquals(View.INVISIBLE, mController.get().findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, mWebView.getVisibility());
    }

    @Test
    public void failureWhileConnectedRetriesAfterTenSecondsUnlessANewLoadStarts()
    {
        // A failure while the network is reachable shows the failed message and keeps the web view
        // hidden.
        WebEngine.finish(mWebView, true);
        assertEquals(str(R.string.webappview_app_loading_failed), message());
        assertEquals(View.INVISIBLE, mWebView.getVisibility());
        // The retry is expected at exactly 10 s: nothing at 9 s, then one load start at 10 s that
        // reloads the manifest URL.
        advance(9);
        mLoads.assertValueCount(0);
        advance(1);
        mLoads.assertValueCount(1);
        assertEquals("https://app.example/app/", shadowOf(mWebView).getLastLoadedUrl());

        // A new load 5 s into the next retry delay cancels that retry. At 15 s in total, only the
        // explicit load has been added, giving a count of 2.
        WebEngine.finish(mWebView, true);
        advance(5);
        mView.load("https://other.example/");
        advance(10);
        mLoads.assertValueCount(2);
    }

    @Test
    public void failureWhileOfflineRetriesOnceResumedAndConnected()
    {
        // With no active network, a failure shows the no-network message and the network button.
        setConnected(false);
        WebEngine.finish(mWebView, true);
        assertEquals(str(R.string.webappview_app_loading_no_network), message());
        assertEquals(View.VISIBLE, mController.get().findViewById(R.id.network_button).getVisibility());

        // While the activity is paused, regaining the network starts no load. The retry happens on
        // resume, once connected.
        mController.pause();
        setConnected(true);
        mLoads.assertValueCount(0);
        mController.resume();
        mLoads.assertValueCount(1);

        // While the activity is resumed, regaining the network triggers the retry at once, without
        // waiting for the timer.
        setConnected(false);
        WebEngine.finish(mWebView, true);
        mLoads.assertValueCount(1);
        setConnected(true);
        mLoads.assertValueCount(2);
    }

    @Test
    public void networkButtonOpensWirelessSettings()
    {
        mController.get().findViewById(R.id.network_button).performClick();
        Intent intent = shadowOf(mController.get().getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, intent.getAction());
    }

    @Test
    public void loadingViewReplacementGetsTheLoadCallsOrIsOnlyShown()
    {
        RecordingLoadingView custom = new RecordingLoadingView(mController.get());
        mView.setLoadingView(custom);
        mView.load("https://app.example/app/");
        WebEngine.finish(mWebView, false);
        setConnected(false);
        WebEngine.finish(mWebView, true);
        // The custom view receives the callbacks in order, with NO_NETWORK as the reason for the
        // offline failure, and it is still visible afterwards.
        assertEquals("[start, complete, failed NO_NETWORK]", custom.calls.toString());
        assertEquals(View.VISIBLE, custom.getVisibility());

        // A plain View gets no callbacks and is only shown or hidden: it is hidden after a
        // complete load while the web view is shown.
        View plain = mView.setLoadingView(new View(mController.get()));
        WebEngine.finish(mWebView, false);
        assertEquals(View.INVISIBLE, plain.getVisibility());
        assertEquals(View.VISIBLE, mWebView.getVisibility());
    }

    @Test
    public void lifecycleReachesTheWebViewAndDestroyStopsRetries()
    {
        mController.pause().resume();
        assertTrue(shadowOf(mWebView).wasOnPauseCalled());
        assertTrue(shadowOf(mWebView).wasOnResumeCalled());
        WebEngine.finish(mWebView, true);
        // Destroying after a failure must drop the pending retry, so advancing past 10 s starts no
        // load.
        mController.pause().stop().destroy();
        assertTrue(shadowOf(mWebView).wasDestroyCalled());
        advance(10);
        mLoads.assertValueCount(0);
    }

    @Test
    public void failedAssetsLoadIsRetriedFromTheAssets()
    {
        mView.loadFromAssets("app", "https://app.example/%s/");
        WebEngine.finish(mWebView, true);
        // A count of 2 means the initial assets load plus the retry. The retry reloads the same
        // URL and keeps ASSETS mode.
        advance(10);
        mLoads.assertValueCount(2);
        assertEquals("https://app.example/app/", shadowOf(mWebView).getLastLoadedUrl());
        assertEquals(WebAppWebView.LoadMode.ASSETS, mWebView.getLoadMode());
    }

    private void advance(long seconds)
    {
        // Moves virtual time, then idles the main looper so any work handed to it runs before the
        // assertions.
        mScheduler.advanceTimeBy(seconds, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setConnected(boolean connected)
    {
        Context context = mController.get();
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkConnectivity.isConnected return false.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast feeds the receiver behind the connectivity stream, and idling the looper
        // delivers it.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message()
    {
        return ((TextView)mController.get().findViewById(R.id.message_txt)).getText().toString();
    }

    private String str(int id)
    {
        return mController.get().getString(id);
    }

    /**
     * Records each WebAppLoadingView callback in order, with the fail reason in its string form.
     */
    static class RecordingLoadingView extends View implements WebAppView.WebAppLoadingView
    {
        final List<String> calls = new ArrayList<>();
        RecordingLoadingView(Context context) { super(context); }
        public void onLoadStart() { calls.add("start"); }
        public void onLoadComplete() { calls.add("complete"); }
        public void onLoadFailed(FailReason failReason) { calls.add("failed " + failReason); }
    }
}
