package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases adapter after being detached from window
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // super runs first so detaching completes normally. A re-attached view then has no adapter
        // until one is set again.
        super.onDetachedFromWindow();
        // Replace old adapter to delete all its view holders, and release resources
        swapAdapter(null, true);
    }
}
