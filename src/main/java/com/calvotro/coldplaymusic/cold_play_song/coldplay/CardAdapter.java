/*
 * Supplies the dashboard RecyclerView with cards built from two parallel resource arrays, both
 * read once in the constructor. Each new holder gets the adapter as its image's layout listener,
 * binding goes through the callbacks' ItemBindingUtils, and taps reach the callbacks through
 * ItemViewHolder. Only the titles array sets the item count, so the images array must be at least
 * as long.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvotro.coldplaymusic.cold_play_song.coldplay.databinding.DashboardItemBinding;

/**
 * One card per entry of R.array.activity_000_titles, with the image at the same position of
 * R.array.activity_000_images.
 */
public class CardAdapter extends RecyclerView.Adapter<ItemViewHolder>
        implements View.OnLayoutChangeListener {
    private final DashboardCallbacks callbacks;
    private final String[] titles;
    private final int[] imageIds;
    /**
     * Image height per unit of width, from a "width:height" ratio such as "16:9".
     */
    private final float imageRatio;

    public CardAdapter(Context context, DashboardCallbacks callbacks, String imageRatio) {
        this.callbacks = callbacks;

        Resources resources = context.getResources();
        titles = resources.getStringArray(R.array.activity_000_titles);
        TypedArray images = resources.obtainTypedArray(R.array.activity_000_images);
        imageIds = new int[images.length()];
        for (int i = 0; i < imageIds.length; i++) {
            // An entry that is not a resource gives 0 instead of throwing.
            imageIds[i] = images.getResourceId(i, 0);
        }
        // The framework pools TypedArrays, so this one goes back once the ids are copied out.
        images.recycle();

        String[] sides = imageRatio.split(":");
        // Height over width: "16:9" gives 9 / 16 = 0.5625. A ratio with no colon throws
        // ArrayIndexOutOfBoundsException, and a side that is not a number throws
        // NumberFormatException.
        this.imageRatio = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);

        // The position is the id, so each card's transition names stay unique in the list.
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DashboardItemBinding binding = DashboardItemBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false);
        // The listener is added once per created holder, not on each bind, so a recycled image
        // view never collects duplicate listeners.
        binding.itemImage.addOnLayoutChangeListener(this);
        return new ItemViewHolder(binding, callbacks);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        ItemBindingUtils bindingUtils = callbacks.getItemBindingUtils();
        bindingUtils.bindTitle(holder.binding.itemTitle, titles[position]);
        bindingUtils.bindImage(holder.binding.itemImage, imageIds[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    /**
     * Keeps a card image's height at the ratio of its width. The new height is posted: the
     * RecyclerView drops layout requests made while it lays out its children.
     */
    @Override
    public void onLayoutChange(final View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A 400 px wide image at 0.5625 gives round(225.0) = 225 px.
        final int height = Math.round((right - left) * imageRatio);
        // The height is posted only when it changes. Otherwise the layout that requestLayout
        // causes would fire this listener again without end.
        if (view.getLayoutParams().height != height) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.getLayoutParams().height = height;
                    view.requestLayout();
                }
            });
        }
    }
}
