/*
 * Robolectric tests for the Dashboard_000 grid and the pieces it relies on: the bound items and
 * their Glide-loaded images, a tap opening Audio495309 while a position past the end opens
 * nothing, Up on the audio screen returning to the dashboard, span counts for two screen sizes,
 * and AspectRatioImageView keeping a drawable's ratio under different measure specs.
 */
package com.lannotra.suara.kucing.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.lannotra.suara.kucing.mp3.offline.databinding.DashboardItemBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Before
    public void setUp() {
        LocalBroadcasts.reset();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dashboardShowsItemsAndOpensTheTappedOne() throws Exception {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title), dashboard.toolbar.getTitle().toString());
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.dashboard_list);
        // The child count equals the title count, so every item is laid out at once on this
        // screen.
        assertEquals(titles.length, list.getChildCount());
        BindingViewHolder holder = (BindingViewHolder) list.getChildViewHolder(list.getChildAt(0));
        DashboardItemBinding item = (DashboardItemBinding) holder.binding;
        assertEquals(titles[0], item.itemTitle.getText().toString());

        // Glide loads the image with the decode format GlideConfiguration sets, cropped to 16:9
        long end = System.currentTimeMillis() + 10000;
        while (!(item.itemImage.getDrawable() instanceof TransitionDrawable) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Bitmap image = ((GlideBitmapDrawable) ((TransitionDrawable) item.itemImage.getDrawable()).getDrawable(1)).getBitmap();
        assertEquals(Bitmap.Config.ARGB_8888, image.getConfig());
        // A 1 px tolerance absorbs integer rounding, e.g. a width of 321 gives 321 * 9 / 16 = 180.
        assertEquals(item.itemImage.getWidth() * 9 / 16, item.itemImage.getHeight(), 1);

        item.itemRoot.performClick();
        assertEquals(Audio495309.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        // Position titles.length is one past the last item, so no activity starts.
        dashboard.onItemClick(item.itemRoot, titles.length, titles.length, item);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void upOnTheAudioScreenBringsTheDashboardBack() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        System.setProperty("robolectric.bindRealServices", "true"); // the screen binds its services
        Audio495309 audio;
        try {
            audio = Robolectric.buildActivity(Audio495309.class).setup().get();
        } finally {
            // Cleared in finally so the property cannot leak into other tests even if setup
            // throws.
            System.clearProperty("robolectric.bindRealServices");
        }
        // Every ImageButton child of the toolbar is clicked, which reaches the Up button.
        for (int i = 0; i < audio.toolbar.getChildCount(); i++) {
            if (audio.toolbar.getChildAt(i) instanceof ImageButton) {
                audio.toolbar.getChildAt(i).performClick();
            }
        }
        Intent up = shadowOf(audio).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        // After starting the dashboard the audio screen finishes itself.
        assertTrue(audio.isFinishing());
    }

    @Test
    public void gridSpansFollowScreenSize() {
        // 4 spans; an item spans what it needs to be at least 180dp wide
        assertSpans("w360dp-h640dp-port", 4, 2);
        // In landscape at 800dp each of the 4 spans is about 200dp, so one span is enough; in
        // portrait at 360dp a span is about 90dp and an item needs two.
        assertSpans("w800dp-h480dp-land", 4, 1);
    }

    private static void assertSpans(String qualifiers, int spans, int itemSpans) {
        // The qualifiers apply to activities built after this call.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        GridLayoutManager grid = (GridLayoutManager) ((RecyclerView) dashboard.findViewById(R.id.dashboard_list)).getLayoutManager();
        assertEquals(spans, grid.getSpanCount());
        // Only the span size of position 0 is checked.
        assertEquals(itemSpans, grid.getSpanSizeLookup().getSpanSize(0));
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatio() {
        // a 200x100 drawable: both axes fit inside 400x300; width 300 gives height 150; height 50 width 100
        assertMeasured("width|height", null, 400, 300, 400, 200);
        assertMeasured("width", null, 300, 0, 300, 150);
        assertMeasured("height", null, 0, 50, 100, 50);
        // capped at half the width of the ancestor with the source id (200px wide)
        assertMeasured("width|height", "0.5", 400, 300, 100, 50);
        // both ratios 1: no cap
        assertMeasured("width|height", "1", 400, 300, 400, 200);
    }

    /**
     * match names the axes the view fills; when a width ratio is given, the source attribute
     * points at the ancestor with id item_root.
     */
    private static void assertMeasured(String match, String widthRatio, int w, int h, int expectW, int expectH) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspect_match, match);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.aspect_ratio_source, "@id/item_root").addAttribute(R.attr.aspect_ratio_width, widthRatio);
        }
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.item_root);
        // The 200px-wide ancestor is what gives the 0.5 case its cap of 100, with height 50 from
        // the drawable's 2:1 ratio.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(200, 1000));
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ancestor.addView(view);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        view.measure(spec(w), spec(h));
        assertEquals(expectW, view.getMeasuredWidth());
        assertEquals(expectH, view.getMeasuredHeight());
    }

    private static int spec(int size) {
        // A size of 0 becomes an UNSPECIFIED spec; any other size is EXACTLY that many pixels.
        return size == 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }
}
