package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;

/**
 * Image view of a reader page that fits the image into the view and lets the user zoom (pinch,
 * double tap) and pan the zoomed image. Zoom changes go to an OnInteractionChangedListener; the
 * image matrix, image changes and single taps go to a Callback (the page puts its hotzones and
 * widget icons over the image with them).
 * <p>
 * The page loader tells the view the size of the original page image and the width it was decoded
 * at (per page, also for a two-page spread), so that original page coordinates can be mapped onto
 * the shown bitmap.
 */
public class ImageZoomView extends ImageView {

    /**
     * Upper bound of mZoom, relative to the fitted size; the lower bound is 1.
     */
    private static final float MAX_ZOOM = 4F;
    /**
     * The zoom a double tap jumps to from the fitted, unzoomed state.
     */
    private static final float DOUBLE_TAP_ZOOM = 2.5F;

    /**
     * Whether the shown bitmap was decoded in full resolution; set by the page loader.
     */
    public boolean mIsHighQuality;

    /**
     * volatile because the page loader writes these off the UI thread while the UI thread reads
     * them.
     */
    private volatile int mOriginalImageWidth;
    private volatile int mPageBitmapWidth;

    /**
     * The shown matrix is always the base (fit into the view) followed by the zoom (pinch and
     * pan); the draw matrix holds their product.
     */
    private Matrix mBaseMatrix;
    private Matrix mZoomMatrix;
    private Matrix mDrawMatrix;
    private final RectF mImageRect = new RectF();
    /**
     * Zoom on top of the fit; zoomBy keeps it between 1 and MAX_ZOOM.
     */
    private float mZoom = 1F;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private OnInteractionChangedListener mInteractionChangedListener;
    private Callback mCallback;

    public interface Callback {
        void onImageChanged();

        void onImageMatrixChanged(Matrix imageMatrix);

        void onSingleTap(MotionEvent event);
    }

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBaseMatrix = new Matrix();
        mZoomMatrix = new Matrix();
        mDrawMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        initGestureDetectors(context);
    }

    private void initGestureDetectors(Context context) {
        mGestureDetector = new GestureDetector(context, createGestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(context, createScaleGestureListener());
    }

    public void setOnInteractionChangedListener(OnInteractionChangedListener listener) {
        mInteractionChangedListener = listener;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /* Original image size, set by the page loader off the UI thread
     *****************************************************************************************************/

    public void setOriginalImageDimensions(int width, int height) {
        // Pages are laid out by width; the height follows from the bitmap.
        mOriginalImageWidth = width;
    }

    /**
     * @param newWidth width in pixels of one page in the decoded bitmap
     */
    public void calcOriginalImageScale(int newWidth) {
        mPageBitmapWidth = newWidth;
    }

    public int getOriginalImageWidth() {
        return mOriginalImageWidth;
    }

    public int getPageBitmapWidth() {
        return mPageBitmapWidth;
    }

    /**
     * Bitmap pixels per original image pixel, 0 while no size is known.
     */
    public float getOriginalImageScale() {
        // E.g. a 2000 px wide original decoded at 1000 px per page gives 0.5.
        return mOriginalImageWidth > 0 ? mPageBitmapWidth / (float) mOriginalImageWidth : 0;
    }

    /* Image and fitting
     *****************************************************************************************************/

    /**
     * A new image is shown fitted and not zoomed.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may set a drawable before the fields are initialised.
        if (mBaseMatrix != null) {
            // Reset before fitting, so the new image does not inherit the old zoom or pan; the
            // callback comes last, after the matrix is set.
            resetZoom();
            fitImage();
            invokeImageChanged();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Only the base fit is redone; the zoom matrix stays as it is.
        fitImage();
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Without a sized drawable or a laid-out view there is nothing to fit, and the matrix
        // stays unchanged.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();
        // The smaller ratio fits the whole image: a 1000x500 view and a 500x500 image give scale
        // 1, with 250 px left and right.
        float scale = Math.min(viewWidth / (float) imageWidth, viewHeight / (float) imageHeight);
        mBaseMatrix.setScale(scale, scale);
        mBaseMatrix.postTranslate((viewWidth - imageWidth * scale) / 2F, (viewHeight - imageHeight * scale) / 2F);
        applyMatrix();
    }

    private void applyMatrix() {
        // Base first, then zoom, so zoom and pan act in view coordinates after the fit.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mZoomMatrix);
        setImageMatrix(mDrawMatrix);
        invokeImageMatrixChanged();
    }

    /* Zoom and pan
     *****************************************************************************************************/

    public boolean isZoomedIn() {
        return mZoom > 1F;
    }

    private void resetZoom() {
        mZoomMatrix.reset();
        setZoom(1F);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamped between 1 and MAX_ZOOM; e.g. at zoom 3 a factor of 2 is applied as 4/3.
        float newZoom = Math.max(1F, Math.min(MAX_ZOOM, mZoom * factor));
        // Back at 1 the zoom matrix is cleared, dropping any pan, so the image returns exactly to
        // its fit.
        if (newZoom == 1F) {
            mZoomMatrix.reset();
        } else {
            // Scaling by the ratio of the clamped values keeps mZoom and the matrix in step.
            float appliedFactor = newZoom / mZoom;
            mZoomMatrix.postScale(appliedFactor, appliedFactor, focusX, focusY);
        }
        setZoom(newZoom);
        // Scaling around the focus can open a gap at an edge; clamp before applying.
        keepImageInView();
        applyMatrix();
    }

    private void setZoom(float zoom) {
        // The listener hears only crossings of zoom 1, not every zoom step.
        boolean wasZoomedIn = isZoomedIn();
        mZoom = zoom;
        if (wasZoomedIn != isZoomedIn()) {
            invokeZoomChanged(isZoomedIn() ? OnInteractionChangedListener.ZoomMode.ZOOMED_IN
                    : OnInteractionChangedListener.ZoomMode.ZOOMED_OUT);
        }
    }

    /**
     * @return whether the image moved; it does not move past its edges
     */
    private boolean panBy(float distanceX, float distanceY) {
        // Not zoomed in, the image stays fitted and returns false, so the caller may hand the
        // swipe on.
        if (!isZoomedIn()) {
            return false;
        }
        // Only the horizontal position is compared, because the caller decides about horizontal
        // swipes from it.
        calcImageRect();
        float startLeft = mImageRect.left;
        mZoomMatrix.postTranslate(-distanceX, -distanceY);
        keepImageInView();
        applyMatrix();
        calcImageRect();
        return mImageRect.left != startLeft;
    }

    /**
     * An image smaller than the view is centred, a larger one may not leave a gap at an edge.
     */
    private void keepImageInView() {
        // The correction goes into the zoom matrix; callers must call applyMatrix afterwards to
        // show it.
        calcImageRect();
        float deltaX = getCorrection(mImageRect.left, mImageRect.right, getWidth());
        float deltaY = getCorrection(mImageRect.top, mImageRect.bottom, getHeight());
        mZoomMatrix.postTranslate(deltaX, deltaY);
    }

    private float getCorrection(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            // Centred when it fits: size 400 in a 1000 view starting at 100 moves by +200.
            return (viewSize - size) / 2F - start;
        } else if (start > 0) {
            // A gap at the start is closed by moving back; a gap at the end by moving forward.
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    private void calcImageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            // No drawable gives an empty rect at 0, so panBy reports no movement.
            mImageRect.setEmpty();
            return;
        }
        mImageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Overwrites mDrawMatrix; applyMatrix later rebuilds the same product, so this is harmless
        // only while both compute base then zoom.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mZoomMatrix);
        mDrawMatrix.mapRect(mImageRect);
    }

    /* Touch
     *****************************************************************************************************/

    /**
     * While zoomed in (or pinching) the pager may not take the touch, so swipes pan the image;
     * a horizontal swipe at the image's edge is left to the pager again.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Blocks the pager before the detectors run, so it cannot take over a pinch or a pan
        // mid-gesture.
        if (event.getPointerCount() > 1 || isZoomedIn()) {
            requestParentDisallowIntercept(true);
        }
        // Scale detector first, so isInProgress() is current when onScroll runs for the same
        // event.
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Always consumed, or the view would not receive the rest of the gesture after the down
        // event.
        return true;
    }

    private void requestParentDisallowIntercept(boolean isDisallowed) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(isDisallowed);
        }
    }

    private GestureDetector.SimpleOnGestureListener createGestureListener() {
        return new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed taps only, so the first tap of a double tap is not reported as a
                // single tap.
                invokeSingleTap(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomedIn()) {
                    // A factor of 1/mZoom lands exactly on 1, which clears the zoom matrix and any
                    // pan.
                    zoomBy(1F / mZoom, e.getX(), e.getY());
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Ignored while pinching, so moving fingers do not pan and scale at once.
                if (mScaleGestureDetector.isInProgress()) {
                    return true;
                }
                boolean isMoved = panBy(distanceX, distanceY);
                // Also true when not zoomed in, because panBy then returns false; mainly vertical
                // swipes stay with this view.
                if (!isMoved && Math.abs(distanceX) > Math.abs(distanceY)) {
                    requestParentDisallowIntercept(false);
                }
                return true;
            }
        };
    }

    private ScaleGestureDetector.SimpleOnScaleGestureListener createScaleGestureListener() {
        return new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zooms around the point between the fingers, not the view centre.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        };
    }

    /* Listeners
     *****************************************************************************************************/

    private void invokeZoomChanged(OnInteractionChangedListener.ZoomMode zoomMode) {
        if (mInteractionChangedListener != null) {
            mInteractionChangedListener.onZoomChanged(zoomMode);
        }
    }

    private void invokeImageChanged() {
        if (mCallback != null) {
            mCallback.onImageChanged();
        }
    }

    private void invokeImageMatrixChanged() {
        if (mCallback != null) {
            // Sent after every fit, zoom and pan, so overlays can follow the image.
            mCallback.onImageMatrixChanged(getImageMatrix());
        }
    }

    private void invokeSingleTap(MotionEvent event) {
        if (mCallback != null) {
            mCallback.onSingleTap(event);
        }
    }
}
