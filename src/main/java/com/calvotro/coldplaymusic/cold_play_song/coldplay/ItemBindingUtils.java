/*
 * Lets a dashboard change how a card's title text and image resource id reach its views without
 * touching CardAdapter.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Puts an item's title and image into a card's views.
 */
public interface ItemBindingUtils {
    void bindTitle(TextView view, String title);

    void bindImage(ImageView view, int imageId);
}
