/*
 * Finds the three id'd views of a dashboard card once, at bind time, and exposes them as fields.
 * The layout has no variables, so a single dirty bit only records whether the initial, empty bind
 * has run.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotro.coldplaymusic.cold_play_song.coldplay.R;

/**
 * Binding of R.layout.dashboard_item, written as the binding compiler writes it for a layout
 * without variables.
 */
public class DashboardItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The values are slots in the array mapBindings returns, which the constructor reads back
        // by the same indices.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.item_root, 0);
        sViewsWithIds.put(R.id.item_image, 1);
        sViewsWithIds.put(R.id.item_title, 2);
    }

    public final CardView itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    /**
     * All bits are set until the constructor's invalidateAll narrows the value to the single bit.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public DashboardItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 3 is the size of that array, one slot per entry of sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.itemRoot = (CardView) bindings[0];
        this.itemImage = (ImageView) bindings[1];
        this.itemTitle = (TextView) bindings[2];
        // Tags the root so a later lookup from the view finds this binding again.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 1 is the only flag; requestRebind then schedules executeBindings, which clears
            // it.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variable exists, so every id is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Nothing is pushed into the views; clearing the flag is what makes hasPendingBindings
            // report false.
            mDirtyFlags = 0;
        }
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup root,
                                               boolean attachToRoot) {
        return bind(inflater.inflate(R.layout.dashboard_item, root, attachToRoot));
    }

    public static DashboardItemBinding bind(View view) {
        return new DashboardItemBinding(null, view);
    }
}
