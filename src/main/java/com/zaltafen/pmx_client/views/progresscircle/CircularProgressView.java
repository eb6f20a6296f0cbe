/*
 * Draws a fixed 270 degree arc with a round-capped stroke and makes it spin by rotating the whole
 * view. Colour and thickness come from styled attributes, with resource defaults. The arc's bounds
 * are recomputed on each size change as a square centred in the padded area. startRotation and
 * stopRotation own the single animator, and stopRotation also resets the rotation, so the arc
 * comes to rest at its start angle.
 */
package com.zaltafen.pmx_client.views.progresscircle;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.zaltafen.pmx_client.R;

/**
 * Indeterminate progress indicator: an open circle that turns while the rotation is started.
 */
public class CircularProgressView extends View {

    /**
     * A 270 degree sweep leaves a 90 degree gap, which is what makes the turning visible.
     */
    private static final float ARC_SWEEP_ANGLE = 270f;
    private static final long ROTATION_DURATION_MILLIS = 1000;
    private static final float DEFAULT_THICKNESS_DP = 4f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private ObjectAnimator mRotationAnimator;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint(attrs);
    }

    private void initPaint(AttributeSet attrs) {
        TypedArray attributeArray = getContext().obtainStyledAttributes(attrs, R.styleable.CircularProgressView);
        int color = attributeArray.getColor(R.styleable.CircularProgressView_progressCircleColor,
                getResources().getColor(R.color.progress_circle));
        // The fallback is given in dp and converted to pixels; at density 2 the default stroke is
        // 8 px.
        float thickness = attributeArray.getDimension(R.styleable.CircularProgressView_progressCircleThickness,
                DEFAULT_THICKNESS_DP * getResources().getDisplayMetrics().density);
        attributeArray.recycle();

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(thickness);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The stroke is centred on the arc's path, so the bounds are pulled in by half its width
        // to keep the stroke inside the view.
        float inset = mPaint.getStrokeWidth() / 2;
        float size = Math.min(width - getPaddingLeft() - getPaddingRight(),
                height - getPaddingTop() - getPaddingBottom());
        // Example: width 100, height 60, no padding and stroke 8 give size 60, left 20, top 0 and
        // bounds 24, 4, 76, 56.
        float left = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom() - size) / 2;
        mArcBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arc starts at 0 degrees, the three o'clock position, and sweeps clockwise; the
        // rotation animator turns the drawn result.
        canvas.drawArc(mArcBounds, 0, ARC_SWEEP_ANGLE, false, mPaint);
    }

    public void startRotation() {
        // Cancelling any earlier animator first keeps two animators from driving the rotation at
        // once.
        stopRotation();
        // ROTATION turns the view about its pivot, which is its centre by default; the settings
        // below make one full, linear turn per second without end.
        mRotationAnimator = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);
        mRotationAnimator.setDuration(ROTATION_DURATION_MILLIS);
        mRotationAnimator.setInterpolator(new LinearInterpolator());
        mRotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mRotationAnimator.start();
    }

    public void stopRotation() {
        if (mRotationAnimator != null) {
            mRotationAnimator.cancel();
            mRotationAnimator = null;
        }
        // Runs even when no animator existed, so the view always ends upright.
        setRotation(0f);
    }
}
