/*
 * Reads the app's WebAppView_debug boolean resource and writes debug-level log lines.
 */
package com.calrorel.preact;

import android.content.Context;
import android.util.Log;

public class Config
{
    public static boolean isDebug(Context context)
    {
        final Context appContext = context.getApplicationContext();
        // If the resource does not exist, getIdentifier returns 0 and getBoolean then throws
        // Resources.NotFoundException.
        int id = appContext
            .getResources()
            .getIdentifier("WebAppView_debug", "bool", appContext.getPackageName());
        return appContext
            .getResources()
            .getBoolean(id);
    }
    public static void log(String tag, String logEvent)
    {
        Log.d(tag, logEvent);
    }
}
