/*
 * Sets up a dashboard activity whose overrides pass fixed settings to DashboardActivity: root
 * status, toolbar, share action, grid spans, item decoration and ads. createAdapter passes this
 * activity twice, since it implements both ItemBindingProvider and ItemClickHandler, along with a
 * "16:9" string. A click maps the item's adapter position to an entry in the activity_000_classes
 * string array, starts that class through ActivityLauncher, then resets ClickTracker. When
 * transitions are enabled, the clicked item's views first get transition names keyed by item id.
 * On destroy, the view tree under dashboard_root is walked to detach background drawables and drop
 * child views.
 */
package com.lannotra.suara.kucing.mp3.offline;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannotra.suara.kucing.mp3.offline.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingProvider, ItemClickHandler {

    private static final boolean ROOT_DASHBOARD = true;

    /**
     * Static, so every instance of this dashboard shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private boolean initialized, resumed;

    public Dashboard_000() {
        super();
        initialized = resumed = true;
    }

    @Override
    protected boolean isRootDashboard() {
        return ROOT_DASHBOARD;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // ROOT_DASHBOARD is true, so the && short-circuits: this returns false without consulting
        // parentChecker.
        return !isRootDashboard() && parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected DashboardAdapter createAdapter() {
        // This activity goes in twice because it serves as both the ItemBindingProvider and the
        // ItemClickHandler.
        return new DashboardAdapter(this, this, "16:9");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; a missing dashboard_root gives null, which unbindDrawables
        // ignores.
        unbindDrawables(findViewById(R.id.dashboard_root));
    }

    /**
     * Static cache built on the first getItemBindingUtils call and then reused by every instance
     * of this class.
     */
    private static DashboardItemBindingUtils itemBindingUtils;

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DashboardItemBindingUtils();
        }
        return itemBindingUtils;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    /**
     * Class.cast throws ClassCastException when the binding is not a DashboardItemBinding, so only
     * this dashboard's item bindings may be passed in.
     */
    public DashboardItemBinding getBinding(ViewDataBinding viewDataBinding) throws ClassCastException {
        return getItemBindingClass().cast(viewDataBinding);
    }

    public static Intent createIntent(final Context context)
    {
        Intent intent = new Intent(context, Dashboard_000.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, when an instance already sits in the task, the activities
        // above it are finished rather than a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onItemClick(View view, BindingViewHolder viewHolder) {
        // Unpacks the holder so the position, item id and binding can be passed separately to the
        // overload below.
        onItemClick(view, viewHolder.getAdapterPosition(),viewHolder.getItemId(),viewHolder.binding);
    }

    public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

        // Positions past the end of the array are ignored, with no launch and no ClickTracker
        // reset. With 3 class names, position 3 does nothing.
        if (position < classNames.length) {
            if (transitionsEnabled) {
                int styleId = R.attr.app_bar_layout;
                String className = classNames[position];
                // Resolves the app_bar_layout attribute in the theme of the activity about to
                // start, giving the id of its app bar layout.
                styleId = ThemeUtils.getResourceId(ThemeUtils.getThemeForActivity(this, className), styleId);
                boolean withImage = true;
                boolean collapsingToolbar = false;
                // A layout other than the three listed keeps the defaults: with image, not
                // collapsing.
                switch (styleId) {
                    case R.layout.collapsing_app_bar_with_image:
                        withImage = true;
                        collapsingToolbar = true;
                        break;
                    case R.layout.collapsing_app_bar_no_image:
                        withImage = false;
                        collapsingToolbar = true;
                        break;
                    case R.layout.standard_app_bar_no_image:
                        withImage = false;
                        collapsingToolbar = false;
                        break;
                }
                DashboardItemBinding itemBinding = getBinding(binding);
                ConstraintLayout rootView = itemBinding.itemRoot;
                // The item id suffix makes names unique per item, so id 7 gives "item_root_7" and
                // "item_image_7".
                if (rootView != null)
                    ViewCompat.setTransitionName(rootView, "item_root_" + id);
                ImageView itemImage = itemBinding.itemImage;
                if (itemImage != null)
                    ViewCompat.setTransitionName(itemImage, "item_image_" + id);
                View statusBg = findViewById(android.R.id.statusBarBackground);
                View navigationBg = findViewById(android.R.id.navigationBarBackground);
                final List<Pair<View, String>> pairs = new ArrayList<>(8);
                if (itemImage != null) {
                    boolean useStandardTransition = true;
                    if (itemImage.getDrawable() instanceof ColorDrawable)
                        useStandardTransition = false;
                    else if (!withImage)
                        useStandardTransition = false;

                    if (useStandardTransition) {
                        pairs.add(Pair.create(itemImage, "activity_image"));
                    }
                    else {
                        pairs.add(Pair.create(itemImage, "app_bar_layout"));
                    }
                }
                TextView textView = itemBinding.itemTitle;
                if (textView != null)
                {
                    ViewCompat.setTransitionName(textView, "item_title_" + id);
                    if (collapsingToolbar) {
                        pairs.add(Pair.create(textView, "collapsing_toolbar"));
                    }
                    else {
                        pairs.add(Pair.create(textView, "toolbar"));
                    }
                }
                pairs.add(Pair.create(statusBg, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                pairs.add(Pair.create(navigationBg, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                pairs.add(Pair.create(toolbar, "toolbar"));
                pairs.toArray(new Pair[pairs.size()]);
                ActivityLauncher.launch(this,className);
            }
            else {
                String cls = classNames[position];
                ActivityLauncher.launch(this,cls);
            }
            // Reached from both branches, so the tracker is reset after every launch.
            ClickTracker.active = false;
            ClickTracker.count = 0;
        }
    }

    /**
     * Depth-first: each background's callback is set to null so the drawable no longer refers back
     * to its view, and each group's children are handled before removeAllViews empties it.
     */
    private void unbindDrawables(View view) {
        if (view != null)
        {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                // Children are removed only after this loop ends, so getChildCount and the indices
                // stay stable while it runs.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }
}
