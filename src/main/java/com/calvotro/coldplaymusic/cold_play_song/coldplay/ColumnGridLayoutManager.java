package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A column GridLayoutManager, that automagically computes the correct value of spanCount by targeting a specific column width
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The span count set on this manager, kept by setSpanCount, and the base for recomputing. The
     * computed count goes to GridLayoutManager alone, so it never becomes the base.
     */
    protected int spanCount;


    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }


    /**
     * Tries spanCount through spanCount + 8 and picks the count whose column width is closest to
     * the target. Example: width 1080, grid width 600 and spanCount 2 give a target of 300. The
     * diffs are 240, 60, 30, then 84, so it stops and returns 4.
     */
    protected final int computeSpanCount(final int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return spanCount;
        }

        // A width of 0 means layout has not happened yet. The listener recomputes once the view
        // has a size, and each such call adds one more listener.
        if (recyclerView.getWidth() == 0) {
            // View yet to be measured. Need to compute later on
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (ThemeResolver.usesColumns(context)) {
            // we need column dimention
            int recyclerViewWidth = recyclerView.getWidth();
            int targetColumnWidth = ThemeResolver.getGridWidth(context) / spanCount;
            int computedSpanCount =  spanCount;
            int lastDiff = Integer.MAX_VALUE;
            int minDiff = Integer.MAX_VALUE;

            // The result is never below the given span count. spanCount must be above 0 or the
            // division above fails.
            for (int i = 0; i < 9; i++) {
                final int spanCountCandidate = spanCount + i;
                int diff = Math.abs(recyclerViewWidth / spanCountCandidate - targetColumnWidth);

                if (diff < minDiff) {
                    minDiff = diff;
                    computedSpanCount = spanCountCandidate;
                } else if (diff > lastDiff) {
                    // it will only increase now (optimal characteristic function)
                    break;
                }

                lastDiff = diff;
            }

            return computedSpanCount;
        }

        // Not a column layout: keep the given span count
        return spanCount;
    }


    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // A weak reference keeps this manager from holding a detached view alive.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }


    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }


    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;


        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }


        @Override
        public final void onGlobalLayout() {
            RecyclerView view = this.recyclerView;

            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name. Removing the listener first makes it run only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
