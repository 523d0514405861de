/*
 * Drives the launcher activity Dashboard_000 from start to teardown: its card list, the player
 * each card starts and the share menu. It also checks the ColumnGridLayoutManager span count and
 * the themes that pick each destination's app bar. open resolves and starts the launcher activity,
 * then steps the main looper until every card shows an image. The tests read cards through card,
 * which needs each position laid out. ScrollState.scrollPosition is global state; it is set to 5
 * before taps to see whether a tap resets it.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.calvotro.coldplaymusic.cold_play_song.coldplay.databinding.DashboardItemBinding;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Class names of the players in card order; card i must start classes[i].
     */
    private final String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);

    /** Starts the launcher activity and waits until Glide has put an image on every card. */
    private ActivityController<Dashboard_000> open() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolving through the package manager checks the manifest's launcher entry, not just the
        // class.
        ActivityInfo launcher = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
        assertEquals(Dashboard_000.class.getName(), launcher.name);
        launch.setClassName(launcher.packageName, launcher.name);
        ActivityController<Dashboard_000> controller =
                Robolectric.buildActivity(Dashboard_000.class, launch).setup().visible();
        RecyclerView list = controller.get().findViewById(R.id.dashboard_list);
        // Up to 500 rounds. idleFor moves the main looper clock 20 ms ahead to run posted
        // callbacks, and the sleep gives image loading on other threads time to finish.
        for (int i = 0; i < 500 && !imagesShown(list); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        return controller;
    }

    private static boolean imagesShown(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (card(list, i).itemImage.getDrawable() == null) {
                return false;
            }
        }
        // An empty list counts as not shown, so open keeps waiting until cards exist.
        return list.getChildCount() > 0;
    }

    private static DashboardItemBinding card(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, which
        // then fails with a NullPointerException, so only on-screen positions may be passed.
        return ((ItemViewHolder) list.findViewHolderForAdapterPosition(position)).binding;
    }

    @Test
    public void launcherShowsTheCardsAndEachTapStartsItsPlayer() throws Exception {
        ActivityController<Dashboard_000> controller = open();
        Dashboard_000 dashboard = controller.get();
        assertEquals(app.getString(R.string.Dashboard_000_activity_title),
                ((Toolbar) dashboard.findViewById(R.id.toolbar)).getTitle().toString());

        RecyclerView list = dashboard.findViewById(R.id.dashboard_list);
        String[] titles = app.getResources().getStringArray(R.array.activity_000_titles);
        // Every card must be on screen at once for card(list, i) to find it.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            DashboardItemBinding card = card(list, i);
            assertEquals(titles[i], card.itemTitle.getText().toString());
            assertNotNull(card.itemImage.getDrawable());

            ScrollState.scrollPosition = 5;
            card.itemRoot.performClick();
            // Each tap must start the player at the same index and reset the scroll position to 0.
            assertEquals(classes[i],
                    shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
            assertEquals(0, ScrollState.scrollPosition);
        }

        shadowOf(dashboard).clickMenuItem(R.id.action_share);
        // The share action starts a chooser, and the send intent travels inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(dashboard).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_TEXT));

        controller.pause().stop().destroy();
        // Destroying the activity detaches the adapter from the list.
        assertNull(list.getAdapter());
    }

    @Test
    public void spanCountFitsColumnsToTheGridWidth() {
        // 600dp of grid width over 2 spans targets 300 px columns (mdpi): 1080 px fit 4 best.
        RecyclerView list = new RecyclerView(app);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(app, 2);
        list.setLayoutManager(manager);
        manager.onAttachedToWindow(list);
        // Before any layout the width is zero, so the count stays at the 2 the manager was built
        // with.
        assertEquals(2, manager.getSpanCount());

        list.layout(0, 0, 1080, 100);
        // The span count is recomputed on global layout, which the test dispatches itself after
        // setting the width.
        list.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, manager.getSpanCount());

        // attached again, it starts from the count it was given, not the one it computed
        manager.onDetachedFromWindow(list, null);
        manager.onAttachedToWindow(list);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void tapsPastTheClassesDoNothingAndTransitionsFollowTheDestinationTheme()
            throws Exception {
        Dashboard_000 dashboard = open().get();
        RecyclerView list = dashboard.findViewById(R.id.dashboard_list);
        ItemViewHolder holder = (ItemViewHolder) list.findViewHolderForAdapterPosition(1);

        ScrollState.scrollPosition = 5;
        // Position classes.length is one past the last class, so the tap must start nothing and
        // leave the scroll position at 5.
        dashboard.onItemClick(holder.itemView, classes.length, classes.length, holder.binding);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertEquals(5, ScrollState.scrollPosition);

        // Shared-element names carry the card's id, unique in the list.
        holder.itemView.performClick();
        // For the card at position 1, each name ends in _1.
        assertEquals("item_root_1", ViewCompat.getTransitionName(holder.binding.itemRoot));
        assertEquals("item_image_1", ViewCompat.getTransitionName(holder.binding.itemImage));
        assertEquals("item_title_1", ViewCompat.getTransitionName(holder.binding.itemTitle));

        // Each destination's theme names its app bar layout.
        for (String player : classes) {
            // Every player's theme uses the standard app bar, while the dashboard's own theme,
            // checked next, uses the collapsing one.
            assertEquals(R.layout.standard_app_bar_no_image, ThemeResolver.getThemeInt(
                    ThemeResolver.getThemeForClass(dashboard, player), R.attr.app_bar_layout));
        }
        assertEquals(R.layout.collapsing_app_bar_no_image, ThemeResolver.getThemeInt(
                ThemeResolver.getThemeForClass(dashboard, Dashboard_000.class.getName()),
                R.attr.app_bar_layout));
    }
}
