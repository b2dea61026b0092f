package com.calrorel.preact;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.reactivex.Observable;

/**
 * @hide
 */
class NetworkConnectivity
{
    /**
     * @return true when the device's active network is connected
     */
    public static boolean isConnected(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline, the same as having no active network.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
    /**
     * Whether the device is connected, at subscription and on every connectivity change.
     * Dispose the subscription to unregister its receiver.
     */
    public static Observable<Boolean> getConnectivityStream(Context context)
    {
        return RxUtils
            .getBroadcastReceiverStream(context, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            .map(intent -> isConnected(context))
            .startWith(Observable.fromCallable(() -> isConnected(context)));
    }
}
