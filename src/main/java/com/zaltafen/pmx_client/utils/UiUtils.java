package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.FilterOverlayFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;

/**
 * Helpers that change views, the keyboard and the screen orientation.
 */
public final class UiUtils {

    /** Screens narrower than this (in dp) are phones; they show the reader in portrait only. */
    private static final int TABLET_MIN_SMALLEST_WIDTH_DP = 600;

    private UiUtils() {
    }

    /**
     * @param alpha 0 (transparent) to 255 (opaque), applied to the view's background only
     */
    public static void setBackgroundAlpha(View view, int alpha) {
        // mutate() gives this view its own drawable state, so the alpha does not spread to other
        // views that share the background resource. A view without a background throws
        // NullPointerException.
        view.getBackground().mutate().setAlpha(alpha);
    }

    public static void setViewHeight(View view, int heightInPixels) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The view must already have layout params, from inflation or from being added to a
        // parent.
        layoutParams.height = heightInPixels;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Moves the view through its layout margins (not its translation, which animations use).
     */
    public static void setPosition(View view, int x, int y) {
        // The parent must use MarginLayoutParams or a subclass; other params throw
        // ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Calls the listener once, after the view has been laid out with a height.
     */
    public static void waitForLayoutPrepared(final View view, final LayoutPreparedListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Passes with height 0 are skipped and the listener stays registered, so a view
                // that never gets a height never calls back.
                if (view.getHeight() > 0) {
                    // Removed before the callback, so the listener runs only once even if the
                    // callback changes the layout again.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    listener.onLayoutPrepared(view);
                }
            }
        });
    }

    public static void dismissKeyboard(Activity activity) {
        dismissKeyboard(activity, activity.getWindow().getDecorView());
    }

    public static void dismissKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view attached to the window works; only its window token is used.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Phones read in portrait only; tablets follow the sensor and show two pages in landscape.
     */
    public static void applyReaderScreenOrientation(Activity activity) {
        // smallestScreenWidthDp ignores rotation: a 360x640 dp phone counts as 360 and an 800x1280
        // dp tablet counts as 800.
        boolean isTablet = activity.getResources().getConfiguration().smallestScreenWidthDp
                >= TABLET_MIN_SMALLEST_WIDTH_DP;
        activity.setRequestedOrientation(isTablet ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Gives the check box the tinted box drawable and the same colour for its text.
     */
    public static void setCheckBoxColor(CheckBox checkBox, int drawableResId, int color) {
        Drawable drawable = checkBox.getResources().getDrawable(drawableResId).mutate();
        // SRC_ATOP keeps the drawable's shape and transparency and replaces only its colours.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        checkBox.setButtonDrawable(drawable);
        checkBox.setTextColor(color);
    }

    /**
     * The filter overlay is added on top of the back stack under its class name (MainActivity).
     */
    public static boolean isFilterOverlayFragmentVisible(FragmentManager fragmentManager) {
        int count = fragmentManager.getBackStackEntryCount();
        // Only the top entry counts, so an overlay with another entry above it reads as not
        // visible.
        return count > 0 && FilterOverlayFragment.class.getName()
                .equals(fragmentManager.getBackStackEntryAt(count - 1).getName());
    }

    /**
     * The purchase button's text with the store's price of the edition; without a price where the
     * store names none. The store is asked in the background.
     */
    public static void getPurchaseEditionButtonTextAsync(final Context context, final String productId,
            AutomaticInvokerTaskListener<String> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<String>(listener) {
            @Override
            protected String doInBackground() {
                // Runs on a pool thread, as the billing service call may block.
                return getPurchaseEditionButtonText(context, productId);
            }
        });
    }

    private static String getPurchaseEditionButtonText(Context context, String productId) {
        try {
            String price = InAppBillingHelper.getInstance().getEditionPrice(productId);
            return context.getString(R.string.button_text_purchase_edition_with_price, price);
        } catch (Exception e) {
            return context.getString(R.string.button_text_purchase_edition);
        }
    }
}
