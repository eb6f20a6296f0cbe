/*
 * Bookmark icon that slides into view when a page is zoomed out and slides up and hides otherwise,
 * all gated by the bookmarks_enabled branding flag. calcPosition must run first. It works out
 * where the page image sits inside an ImageView and stores the image's top-right corner in mX and
 * mY. The two position setters apply those offsets, and isPositionSet tests them. Hiding is
 * delayed on a Handler to match the slide-out duration, and showing cancels any pending hide.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.UiUtils;

public class PmxBookmarkIndicator extends IconView {

    /**
     * Milliseconds for both slides and for the delayed hide.
     */
    public static final int ANIMATION_DURATION = 150;

    private Interpolator mInterpolator;

    // Made on the UI thread with the view, so the hide runs there.
    private final Handler mHandler = new Handler();
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    /**
     * Pixel offsets from calcPosition; both are 0 until it runs, and isPositionSet reads 0 in
     * either as unset.
     */
    private int mX, mY;
    private float mPageImageWidth;

    public PmxBookmarkIndicator(Context context) {
        this(context, null);
    }

    public PmxBookmarkIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Starts invisible and is shown only by animateIn.
        setVisibility(INVISIBLE);
        initInterpolator(context);
        setIcon(R.string.icon_bookmark_filled);
        setTextColor(getResources().getColor(R.color.active));
    }

    private void initInterpolator(Context context) {
        mInterpolator = AnimationUtils.loadInterpolator(context,
                android.R.interpolator.accelerate_decelerate);
    }

    public void handleAnimationIfAllowed(OnInteractionChangedListener.ZoomMode zoomMode) {
        if (Branding.getBoolean("bookmarks_enabled")) {
            handleAnimation(zoomMode);
        }
    }

    private void handleAnimation(OnInteractionChangedListener.ZoomMode zoomMode) {
        // Every mode other than ZOOMED_OUT slides the indicator out.
        if (zoomMode == OnInteractionChangedListener.ZoomMode.ZOOMED_OUT) {
            animateIn();
        } else {
            animateOut();
        }
    }

    private void animateIn() {
        // A hide still pending from animateOut would hide it again.
        mHandler.removeCallbacks(mHideRunnable);
        setVisibility(VISIBLE);
        animate()
                .translationY(0.0F)
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(mInterpolator);
    }

    public void animateOut() {
        // Acts only when the indicator rests at its shown offset, so repeated calls during a
        // slide-out do nothing; the slide moves it up by its own height plus its top offset.
        if (getTranslationY() == 0.0F) {
            animate()
                    .translationY(-(getHeight() + mY))
                    .setDuration(ANIMATION_DURATION)
                    .setInterpolator(mInterpolator);

            hideWithDelay(ANIMATION_DURATION);
        }
    }

    private void hideWithDelay(int delay) {
        mHandler.postDelayed(mHideRunnable, delay);
    }

    /**
     * Computes the position of the indicator at the top right corner
     * of the page image shown in the given view.
     */
    public void calcPosition(ImageView imageView) {
        Rect imageBounds = imageView.getDrawable().getBounds();
        int boundHeight = imageView.getHeight();
        int boundWidth = imageView.getWidth();
        int padding = (int) (5.0F * PMXApplication.getDisplayMetrics().density);

        // Fit scaling takes the smaller ratio, and the bounds' right and bottom serve as the
        // drawable size. Example: an 800x1200 view with a 400x400 drawable gives ratios 2 and 3,
        // so 2. The image is then 800 high, and mY = (1200-800)/2 - 10 = 190 at density 2. The
        // 800-wide image leaves no side space, so a 60-pixel-wide indicator gets mX = 740.
        float heightRatio = (float) boundHeight / (float) imageBounds.bottom;
        float widthRatio = (float) boundWidth / (float) imageBounds.right;
        float ratio = widthRatio > heightRatio ? heightRatio : widthRatio;
        float imageHeight = ratio * imageBounds.bottom;
        mY = (int) ((boundHeight - imageHeight) / 2 - padding);
        mPageImageWidth = ratio * imageBounds.right;
        float blackSpace = (boundWidth - mPageImageWidth) / 2;
        mX = (int) (boundWidth - blackSpace - getWidth());
    }

    public void setLastPagePosition() {
        // Moves left by half the page image width, for example 740 - 400 = 340 in the calcPosition
        // example.
        UiUtils.setPosition(this, mX - (int) (mPageImageWidth / 2), mY);
    }

    public void setNormalPagePosition() {
        UiUtils.setPosition(this, mX, mY);
    }

    public void animateInIfAllowed() {
        // Needs both the flag and a computed position, so before calcPosition this does nothing.
        if (Branding.getBoolean("bookmarks_enabled") && isPositionSet()) {
            animateIn();
        }
    }

    public boolean isPositionSet() {
        return mX != 0 && mY != 0;
    }
}
