/*
 * Receives a card tap together with the tapped view and the holder that owns it.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.view.View;

public interface ItemClickHandler {
    void onItemClick(View view, ItemViewHolder holder);
}
