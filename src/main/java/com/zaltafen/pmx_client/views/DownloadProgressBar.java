package com.zaltafen.pmx_client.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal bar of the edition download: the max is the number of files of the edition, the
 * progress the number of files on disk. It moves smoothly to a new progress.
 */
public class DownloadProgressBar extends ProgressBar {

    private static final long PROGRESS_ANIMATION_DURATION = 300;

    private ObjectAnimator mProgressAnimator;

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        // The horizontal style is the default style attribute, so XML need not set one.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        cancelProgressAnimation();
        setVisibility(GONE);
    }

    /**
     * Starts from the progress shown now, so a move cut short continues from where it stopped.
     */
    public void animateProgress(int progress) {
        cancelProgressAnimation();
        mProgressAnimator = ObjectAnimator.ofInt(this, "progress", getProgress(), progress);
        mProgressAnimator.setDuration(PROGRESS_ANIMATION_DURATION);
        mProgressAnimator.start();
    }

    private void cancelProgressAnimation() {
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
            mProgressAnimator = null;
        }
    }
}
