package com.lannotra.suara.kucing.mp3.offline;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

/**
 * A screen that shows its items in the list dashboard_list, laid out as the subclass's settings say.
 */
public abstract class DashboardActivity extends AndromoActivity {

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();

    /**
     * 0 is a grid; any other style a list of one item per row.
     */
    protected abstract int getLayoutStyle();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutColumns();

    /**
     * True when an item takes as many spans as its natural size (getLayoutMinSpanSize) needs,
     * false when it takes one span.
     */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /**
     * Smallest item width in dp.
     */
    protected abstract float getLayoutMinSpanSize();

    /**
     * Largest item width in dp; 0 for no limit.
     */
    protected abstract float getLayoutMaxSpanSize();

    protected abstract boolean getShowAdsOnDashboard();

    /**
     * 0 for none, 1 for an even gap of getDecorationSize() dp between the items.
     */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract DashboardAdapter createAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = findViewById(R.id.dashboard_list);
        if (getBackgroundImageEnabled()) {
            list.setBackgroundResource(getBackgroundImageDrawableId());
        }
        list.setLayoutManager(createLayoutManager());
        if (getDecorationType() == 1) {
            final int half = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density / 2);
            list.setPadding(half, half, half, half);
            list.setClipToPadding(false);
            list.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(half, half, half, half);
                }
            });
        }
        list.setAdapter(createAdapter());
        if (getShowAdsOnDashboard()) {
            AdManager.loadAds(this, findViewById(R.id.contentAdLayout));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
    }

    /**
     * The grid has getLayoutColumns() spans, kept between the minimum and the orientation's
     * maximum. An item matching its natural size spans enough of them to be at least
     * getLayoutMinSpanSize() dp wide (and at most getLayoutMaxSpanSize() dp when that is set).
     */
    private RecyclerView.LayoutManager createLayoutManager() {
        if (getLayoutStyle() != 0) {
            return new LinearLayoutManager(this);
        }
        Configuration config = getResources().getConfiguration();
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        final int spans = Math.max(getLayoutMinSpans(), Math.min(getLayoutColumns(), maxSpans));
        int spanSize = 1;
        if (getLayoutMatchNaturalSpanSize()) {
            float spanWidth = (float) config.screenWidthDp / spans;
            spanSize = (int) Math.ceil(getLayoutMinSpanSize() / spanWidth);
            if (getLayoutMaxSpanSize() > 0) {
                spanSize = Math.min(spanSize, (int) (getLayoutMaxSpanSize() / spanWidth));
            }
            spanSize = Math.max(1, Math.min(spans, spanSize));
        }
        GridLayoutManager layoutManager = new GridLayoutManager(this, spans);
        final int itemSpans = spanSize;
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return itemSpans;
            }
        });
        return layoutManager;
    }
}
