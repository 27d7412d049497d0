package com.lannotra.suara.kucing.mp3.offline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewStub;
import android.widget.ImageView;

import java.util.Arrays;

/**
 * Base of the app's screens. onCreate lets the subclass set its content view, inflates the app bar
 * that the theme's app_bar_layout names into the view's app_bar_stub and makes its toolbar the
 * action bar, with Up to the dashboard when the screen is reachable from it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY = 1000L;

    protected Toolbar toolbar;
    /**
     * Shared element transitions need API 21.
     */
    protected boolean transitionsEnabled;

    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Calls setContentView(int) with the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    /**
     * Class names of the activities the parent dashboard opens.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when this screen colours the status bar itself (colorPrimaryDark).
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * A detail screen goes back to the list it was opened from on Up.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * A hidden screen is not reported to analytics.
     */
    protected boolean isHiddenActivity() {
        return false;
    }

    /**
     * Called with the app bar image's colour and a text colour readable on it; -1 for none.
     */
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
    }

    /**
     * Called once, a moment after onCreate, for screens that load their ads late.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        setContentView();

        ViewStub appBarStub = findViewById(R.id.app_bar_stub);
        if (appBarStub != null && isToolbarEnabled()) {
            appBarStub.setLayoutResource(ThemeUtils.resolveThemeRes(this, R.attr.app_bar_layout));
            appBarStub.inflate();
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            ImageView appBarImage = findViewById(R.id.app_bar_image);
            if (appBarImage != null && appBarImage.getDrawable() instanceof BitmapDrawable) {
                // The image's average colour, with black or white text, whichever reads on it
                Bitmap image = ((BitmapDrawable) appBarImage.getDrawable()).getBitmap();
                int bgColor = Bitmap.createScaledBitmap(image, 1, 1, true).getPixel(0, 0);
                onToolbarSwatchReady(bgColor, ColorUtils.calculateLuminance(bgColor) > 0.5 ? Color.BLACK : Color.WHITE);
            }
        }
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isHiddenActivity()) {
            Log.i("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
        }
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes the options menu of a subclass; shareApp adds the item that shares the app.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shareApp) {
        if (shareApp) {
            inflater.inflate(R.menu.share_app_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                supportFinishAfterTransition();
                return true;
            }
            if (isParentReachable()) {
                startActivity(Dashboard_000.createIntent(this));
                finish();
                return true;
            }
        } else if (item.getItemId() == R.id.share_app) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text, getString(R.string.app_name), getPackageName()));
            startActivity(Intent.createChooser(intent, getString(R.string.share_app)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen can be reached from its parent dashboard, that is whether its class
     * name is among the parent's class names.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String dashboardStyle) {
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            return Arrays.asList(classNames).contains(activity.getClass().getSimpleName());
        }
    }
}
