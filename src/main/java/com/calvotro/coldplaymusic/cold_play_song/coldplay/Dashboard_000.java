/*
 * Shows a dashboard of cards, each of which opens the activity named at the same index in the
 * string array resource activity_000_classes. Most methods return fixed configuration values: grid
 * spans, decoration, ads, toolbar, share action and background. A card click arrives through the
 * ItemViewHolder overload of onItemClick, which passes the adapter position, item id and binding
 * to the position-based overload. That overload looks up the class name, names the card's views
 * for shared-element transitions when transitionsEnabled is set, navigates, and resets
 * ScrollState.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotro.coldplaymusic.cold_play_song.coldplay.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickHandler,
                  DashboardCallbacks {

    private static final boolean rootDashboard = true;

    private boolean enableTransitions = true;
    private boolean enableAnimations = true;
    /**
     * Static, so every instance of this class shares one DefaultItemBindingUtils, created lazily
     * on the first getItemBindingUtils call.
     */
    private static DefaultItemBindingUtils itemBindingUtils;
    private static AndromoActivity.DashboardHelper dashboardHelper = new AndromoActivity.DashboardHelper();

    public static Intent createIntent(Context context)
    {
        Intent intent = new Intent(context, Dashboard_000.class);

        // Bring an existing dashboard to the top instead of stacking a new one
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    /**
     * Walks the view tree depth-first, clearing each background drawable's callback so the
     * drawable no longer points back at its view. Each group's children are handled before
     * removeAllViews, because once they are removed getChildCount is 0 and the loop would reach
     * none of them. A null view returns at once.
     */
    private void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() !=null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    protected int getBackgroundImageDrawableId() {
        
        return 0;
    }

    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    /**
     * Class.cast returns null for a null binding and throws ClassCastException for any other
     * binding type.
     */
    public DashboardItemBinding getBinding(ViewDataBinding binding) {
        return DashboardItemBinding.class.cast(binding);
    }

    /**
     * Reads the same array as getParentClassNamesArray, but through the supplied context's
     * resources instead of this activity's.
     */
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected float getDecorationSize() {
        return 4f;
    }

    protected int getDecorationType() {
        return 1;
    }

    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    protected int getLayoutColumns() {
        return 4;
    }

    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    protected float getLayoutMaxSpanSize() {
        return 0f;
    }

    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    protected float getLayoutMinSpanSize() {
        return 180f;
    }

    protected int getLayoutMinSpans() {
        return 4;
    }

    protected int getLayoutStyle() {
        return 0;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isHiddenActivity() {
        return false;
    }

    /**
     * rootDashboard is always true, so this is always false, and short-circuit evaluation means
     * hasMaterialDesign is never called.
     */
    protected boolean isParentReachable() {
        return !isRootDashboard() && dashboardHelper.hasMaterialDesign(this, "material");
    }

    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    protected boolean isShareActionEnabled() {
        return true;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected CardAdapter createAdapter() {

        return new CardAdapter(this, this,"16:9");
    }

    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    public void onItemClick(View view, int position, long id, ViewDataBinding binding)
    {
        String classNames[] = getResources().getStringArray(R.array.activity_000_classes);
        // Positions past the end of the array do nothing; with 3 class names, position 3 is
        // ignored.
        if (position < classNames.length) {
            String className = classNames[position];

            if (transitionsEnabled) {
                // Get the theme of the activity we're navigating to, so we know which kind of
                // app bar layout it uses.
                int theme = ThemeResolver.getThemeForClass(this, className);

                int mainImage = ThemeResolver.getThemeInt(theme, R.attr.app_bar_layout);
                // Each flag is true only when the target uses that exact layout; if the target
                // uses none of them, all three are false.
                boolean newImageIsList = mainImage == R.layout.collapsing_app_bar_no_image;
                boolean newImageIsColor = mainImage == R.layout.standard_app_bar_no_image;
                boolean newImageIsPhoto = mainImage == R.layout.collapsing_app_bar_with_image;

                DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
                CardView itemRoot = itemBinding.itemRoot;
                if (itemRoot != null) {
                    // Suffixing the item id keeps names unique per card: id 7 gives "item_root_7"
                    // and "item_image_7".
                    ViewCompat.setTransitionName(itemRoot, "item_root_" + id);
                }


                ImageView itemImage = itemBinding.itemImage;
                if (itemImage != null) {
                    ViewCompat.setTransitionName(itemImage, "item_image_" + id);
                }

                View statusBarBackground = findViewById(android.R.id.statusBarBackground);
                View navBarBackground = findViewById(android.R.id.navigationBarBackground);

                List<Pair<View, String>> transitionPairs = new ArrayList<>(8);

                if (itemImage != null) {
                    // A card image that is a ColorDrawable counts as a plain colour, not a
                    // picture.
                    boolean oldIsColor =
                            (itemImage.getDrawable() instanceof ColorDrawable);

                    // The image pairs with "activity_image" only when the card shows a picture and
                    // the target is neither of the no-image layouts, for example a photo card
                    // opening a collapsing_app_bar_with_image screen. A colour card, or a target
                    // using a no-image layout, pairs with "app_bar_layout" instead.
                    transitionPairs.add(Pair.create(itemImage,
                        (!oldIsColor && !newImageIsList && !newImageIsColor ? "activity_image" : "app_bar_layout")
                    ));
                }

                TextView itemTitle = itemBinding.itemTitle;
                if (itemTitle != null) {
                    ViewCompat.setTransitionName(itemTitle, "item_title_" + id);

                    // Both collapsing layouts take "collapsing_toolbar";
                    // standard_app_bar_no_image, or any other layout, takes "toolbar".
                    transitionPairs.add(Pair.create(itemTitle,
                            newImageIsList || newImageIsPhoto ? "collapsing_toolbar" : "toolbar"
                    ));
                }

                transitionPairs.add(Pair.create(statusBarBackground,
                        Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                transitionPairs.add(Pair.create(navBarBackground,
                        Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                transitionPairs.add(Pair.create(toolbar, "toolbar"));
                // The array is sized to the list, which holds at most five pairs: image, title,
                // status bar, navigation bar and toolbar.
                Pair<View, String>[] sharedElements = new Pair[transitionPairs.size()];
                transitionPairs.toArray(sharedElements);
            }
            // Navigation runs whether transitions are enabled or not; only the steps after it
            // reset the dashboard scroll state.
            ActivityNavigator.navigate(this, className);
            // Reset dashboard scroll state
            ScrollState.scrollEnabled = false;
            ScrollState.scrollPosition = 0;
        }
    }

    @Override
    public void onItemClick(View view, ItemViewHolder holder) {
        onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }
}
