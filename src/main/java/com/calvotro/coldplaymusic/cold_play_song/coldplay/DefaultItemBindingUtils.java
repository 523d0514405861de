/*
 * Binds a card with plain text for the title and a Glide request for the image resource id; it is
 * the ItemBindingUtils a dashboard can give CardAdapter as is.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bindTitle(TextView view, String title) {
        view.setText(title);
    }

    /**
     * Glide loads the drawable off the main thread, sized to the view.
     */
    @Override
    public void bindImage(ImageView view, int imageId) {
        Glide.with(view.getContext()).load(imageId).into(view);
    }
}
