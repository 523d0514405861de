/*
 * Gives the app's screens a shared AppCompat base and a helper that decides whether the dashboard
 * is drawn in material style.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class DashboardHelper {

        /**
         * True for the "material" dashboard style on a device that draws material design
         * (Lollipop and later).
         */
        public boolean hasMaterialDesign(Context context, String dashboardStyle) {
            // Both must hold: the style string equals "material" exactly, so case matters and null
            // gives false, and the device runs API level 21 or later.
            return "material".equals(dashboardStyle)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }
}
