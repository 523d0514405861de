/*
 * Validates a URL, then asks Glide to load it into this target, which is bound to one ImageView
 * and so sized to it. Glide's answer comes back through the three callbacks, and each turns into
 * one listener call. A success is wrapped in a TrackImage; a failure carries the URL and one of
 * the codes above.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.graphics.drawable.Drawable;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;

/**
 * Loads an image with Glide at the size of an ImageView and hands the result to a listener, which
 * shows it. Failure codes: -1 no valid image URL, -2 the load was cleared (a newer load for the
 * view, or the player closing), -3 the load failed.
 */
final class TrackImageLoader extends ViewTarget<ImageView, GlideDrawable>
{

    interface Listener
    {

        void onImageLoaded(TrackImage trackImage);

        void onImageFailed(String url, int failureReason);
    }

    private final String url;
    private final Listener listener;

    TrackImageLoader(ImageView view, String url, Listener listener)
    {
        super(view);
        this.url = url;
        this.listener = listener;
    }

    void load()
    {
        // Checked before Glide is touched, so a bad URL fails at once, on the calling thread, and
        // no request is ever tied to the view.
        if(!URLUtil.isValidUrl(url))
        {
            listener.onImageFailed(url, -1);
            return;
        }
        Glide.with(view.getContext()).load(url).into(this);
    }

    @Override
    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation)
    {
        listener.onImageLoaded(new TrackImage(resource));
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable)
    {
        listener.onImageFailed(url, -3);
    }

    /**
     * Glide may reuse the cleared image, so the view lets go of it.
     */
    @Override
    public void onLoadCleared(Drawable placeholder)
    {
        view.setImageDrawable(placeholder);
        // Reported after the view is reset, so the listener already sees the placeholder in place.
        listener.onImageFailed(url, -2);
    }
}
