/*
 * Starts one of this app's own activities by class name, with the calling activity as the package
 * context, so callers need no reference to the target class.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.app.Activity;
import android.content.Intent;

public final class ActivityNavigator {

    /**
     * Starts the activity of this app with the given class name.
     */
    public static void navigate(Activity activity, String className) {
        activity.startActivity(new Intent().setClassName(activity, className));
    }
}
