package com.calrorel.preact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.reactivex.Observable;

/**
 * @hide
 */
class RxUtils
{
    /**
     * Convert a BroadcastReceiver to the RxJava stream (Observable).
     * After you assign this function to a variable, make sure you
     * dispose your variable when you no longer need the local broadcast stream
     * to avoid memory leaks.
     * @param context the context to register the receiver callback
     * @param intentFilter the intent filter that matches the callback
     * @return a RxJava stream of the intents broadcast
     */
    public static Observable<Intent> getBroadcastReceiverStream(Context context, IntentFilter intentFilter)
    {
        // Each subscriber registers its own receiver, and disposing that subscription unregisters
        // it. The stream never completes on its own.
        return Observable.create(emitter ->
        {
            BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    emitter.onNext(intent);
                }
            };
            context.registerReceiver(broadcastReceiver, intentFilter);
            // Without this cancel hook the receiver would stay registered after disposal and keep
            // the context alive.
            emitter.setCancellable(() -> context.unregisterReceiver(broadcastReceiver));
        });
    }
}
