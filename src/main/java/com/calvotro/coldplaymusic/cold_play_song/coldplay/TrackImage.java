/*
 * Carries the Drawable that TrackImageLoader hands to its listener after a successful load.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.graphics.drawable.Drawable;

/**
 * An image loaded for a track.
 */
final class TrackImage
{

    final Drawable drawable;

    TrackImage(Drawable drawable)
    {
        this.drawable = drawable;
    }
}
