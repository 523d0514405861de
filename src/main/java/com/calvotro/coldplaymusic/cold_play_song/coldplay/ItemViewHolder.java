/*
 * Wraps one inflated card binding as a RecyclerView holder and forwards taps on its root to the
 * handler given at construction.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calvotro.coldplaymusic.cold_play_song.coldplay.databinding.DashboardItemBinding;

/**
 * Holds a card's binding and passes taps on the card to the click handler.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final DashboardItemBinding binding;
    private final ItemClickHandler clickHandler;

    public ItemViewHolder(DashboardItemBinding binding, ItemClickHandler clickHandler) {
        super(binding.getRoot());
        this.binding = binding;
        this.clickHandler = clickHandler;
        // The listener sits on the root view, so a tap anywhere on the card reaches onClick unless
        // a child consumes it.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Passing the holder lets the handler read its binding and its current adapter position.
        clickHandler.onItemClick(view, this);
    }
}
