/*
 * Answers whether the device has a connected network, using a static context that must be set
 * before the first call.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil
{
    /** The application context, set by AudioCacheService.onCreate. */
    static Context context;

    private NetworkUtil()
    {
    }

    /** True when the device reports a connected network. */
    public static boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }
}
