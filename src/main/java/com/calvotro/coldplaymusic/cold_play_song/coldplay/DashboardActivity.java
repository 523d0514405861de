/*
 * Builds a card grid screen in onCreate in a fixed order. The subclass's content view comes first
 * because every findViewById below depends on it, then the optional toolbar, then the list's
 * spacing, layout manager and adapter. Subclasses supply the layout, adapter, column count, gap
 * and feature switches through abstract hooks, and the base class adds an optional share action.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * A screen showing a grid of cards. Subclasses shape it through the hooks below.
 */
public abstract class DashboardActivity extends AndromoActivity {
    protected Toolbar toolbar;
    /**
     * Shared element transitions exist from Lollipop on.
     */
    protected boolean transitionsEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        setContentView();

        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // getSupportActionBar is non-null here because setSupportActionBar was just given the
            // toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }

        // Half the decoration size around each card and around the grid gives even gaps.
        final int offset = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                getDecorationSize(), getResources().getDisplayMetrics()) / 2);
        RecyclerView list = findViewById(R.id.dashboard_list);
        // The padding plus each card's own offset makes the outer margin equal the gap between
        // cards. A 16 dp decoration gives 8 + 8 = 16 dp at both.
        list.setPadding(offset, offset, offset, offset);
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                outRect.set(offset, offset, offset, offset);
            }
        });
        list.setLayoutManager(new ColumnGridLayoutManager(this, getLayoutColumns()));
        list.setAdapter(createAdapter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With sharing off nothing is inflated, so onOptionsItemSelected never sees action_share.
        if (isShareActionEnabled()) {
            getMenuInflater().inflate(R.menu.dashboard_share, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            // Shares the app's name as plain text, and the chooser takes the menu item's title.
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
            startActivity(Intent.createChooser(share, item.getTitle()));
            // Returning true consumes the selection so the superclass does not handle it as well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected abstract void setContentView();

    protected abstract CardAdapter createAdapter();

    protected abstract int getLayoutColumns();

    /**
     * Gap between cards, in dp.
     */
    protected abstract float getDecorationSize();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isShareActionEnabled();
}
