// Stand-in for the SlidingMenu library's SlidingMenu view: written from the app's callers only.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain sliding menu: the content lies above, the menu (left, or right in mode RIGHT) and the
 * secondary menu (right) lie behind it. Showing a menu slides the content aside by the menu's
 * width, which is this view's width less the behind offset; the content stays visible by that
 * offset and a touch on it slides the content back.
 */
public class SlidingMenu extends FrameLayout {

    /**
     * The modes are bit flags here, so LEFT_RIGHT passes both (mMode & LEFT) and (mMode & RIGHT).
     * The library itself numbers LEFT, RIGHT and LEFT_RIGHT as 0, 1 and 2, so only the names, not
     * the numbers, match it.
     */
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int LEFT_RIGHT = LEFT | RIGHT;

    /** Touch mode above: a horizontal swipe anywhere on the content (outside ignored views) opens a menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** Touch mode above: menus open only through show/toggle calls. */
    public static final int TOUCHMODE_NONE = 2;

    private static final int SLIDE_DURATION_MILLIS = 250;

    private static final int STATE_CONTENT = 0;
    private static final int STATE_MENU = 1;
    private static final int STATE_SECONDARY_MENU = 2;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout mMenuFrame;
    private final FrameLayout mSecondaryMenuFrame;
    private final FrameLayout mContentFrame;
    private final List<View> mIgnoredViews = new ArrayList<>();
    private final Rect mHitRect = new Rect();
    private final int mTouchSlop;

    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
    private int mBehindOffset;
    private float mFadeDegree;
    private int mShadowWidth;
    private Drawable mShadowDrawable;
    private Drawable mSecondaryShadowDrawable;
    private int mState = STATE_CONTENT;
    private ValueAnimator mSlideAnimator;
    private OnOpenedListener mOnOpenedListener;
    private OnClosedListener mOnClosedListener;

    private float mDownX;
    private float mDownY;
    private boolean mIsSwipePossible;
    private boolean mIsClosingTouch;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMenuFrame = createMenuFrame(Gravity.LEFT);
        mSecondaryMenuFrame = createMenuFrame(Gravity.RIGHT);
        mContentFrame = new FrameLayout(context);
        addView(mContentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private FrameLayout createMenuFrame(int gravity) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.setVisibility(INVISIBLE);
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
        return frame;
    }

    /** The frame that holds the content above the menus. */
    public FrameLayout getContentFrame() {
        return mContentFrame;
    }

    public void setMenu(int layoutResId) {
        setFrameView(mMenuFrame, layoutResId);
    }

    public void setSecondaryMenu(int layoutResId) {
        setFrameView(mSecondaryMenuFrame, layoutResId);
    }

    private void setFrameView(FrameLayout frame, int layoutResId) {
        frame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, frame, true);
    }

    /** LEFT, RIGHT or LEFT_RIGHT: the sides a menu may open on. In mode RIGHT the menu lies on the right. */
    public void setMode(int mode) {
        // Unlike the library, which throws IllegalStateException for any mode other than LEFT,
        // RIGHT or LEFT_RIGHT, this stub accepts any int unchecked. For example, 0 fails both flag
        // tests, so no swipe opens a menu.
        mMode = mode;
        ((LayoutParams) mMenuFrame.getLayoutParams()).gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
        requestLayout();
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    /** The width in pixels by which the content stays visible while a menu is shown. */
    public void setBehindOffset(int offsetPixels) {
        mBehindOffset = offsetPixels;
        requestLayout();
    }

    public void setBehindOffsetRes(int dimenResId) {
        setBehindOffset(getResources().getDimensionPixelSize(dimenResId));
    }

    /** How dark (0..1) a menu is drawn at the start of its slide; it brightens as it opens. */
    public void setFadeDegree(float fadeDegree) {
        mFadeDegree = fadeDegree;
    }

    public void setShadowWidth(int shadowWidthPixels) {
        mShadowWidth = shadowWidthPixels;
        invalidate();
    }

    public void setShadowDrawable(int drawableResId) {
        mShadowDrawable = getContext().getResources().getDrawable(drawableResId, getContext().getTheme());
        invalidate();
    }

    public void setSecondaryShadowDrawable(int drawableResId) {
        mSecondaryShadowDrawable = getContext().getResources().getDrawable(drawableResId, getContext().getTheme());
        invalidate();
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOnOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    /** A touch that starts on this view never slides the menu (it stays with the view). */
    public void addIgnoredView(View view) {
        mIgnoredViews.add(view);
    }

    public void showMenu(boolean animate) {
        slideTo(STATE_MENU, animate);
    }

    public void showSecondaryMenu(boolean animate) {
        slideTo(STATE_SECONDARY_MENU, animate);
    }

    public void showContent(boolean animate) {
        slideTo(STATE_CONTENT, animate);
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (isMenuShowing())
            showContent(animate);
        else
            showMenu(animate);
    }

    public boolean isMenuShowing() {
        return mState != STATE_CONTENT;
    }

    public boolean isSecondaryMenuShowing() {
        return mState == STATE_SECONDARY_MENU;
    }

    private void slideTo(int state, boolean animate) {
        if (state == mState)
            return;
        mState = state;
        if (state != STATE_CONTENT) {
            getMenuFrameOf(state).setVisibility(VISIBLE);
            getMenuFrameOf(otherMenuState(state)).setVisibility(INVISIBLE);
        }
        cancelSlide();
        if (animate)
            startSlide();
        else
            finishSlide();
    }

    private int otherMenuState(int menuState) {
        return menuState == STATE_MENU ? STATE_SECONDARY_MENU : STATE_MENU;
    }

    private FrameLayout getMenuFrameOf(int state) {
        return state == STATE_SECONDARY_MENU ? mSecondaryMenuFrame : mMenuFrame;
    }

    private void startSlide() {
        mSlideAnimator = ValueAnimator.ofFloat(mContentFrame.getTranslationX(), getTargetTranslation());
        mSlideAnimator.setDuration(SLIDE_DURATION_MILLIS);
        mSlideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setContentTranslation((Float) animation.getAnimatedValue());
            }
        });
        mSlideAnimator.addListener(createSlideEndListener());
        mSlideAnimator.start();
    }

    private Animator.AnimatorListener createSlideEndListener() {
        return new AnimatorListenerAdapter() {
            private boolean mIsCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mIsCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mIsCancelled)
                    finishSlide();
            }
        };
    }

    private void cancelSlide() {
        if (mSlideAnimator != null) {
            mSlideAnimator.cancel();
            mSlideAnimator = null;
        }
    }

    private void finishSlide() {
        mSlideAnimator = null;
        setContentTranslation(getTargetTranslation());
        if (mState == STATE_CONTENT) {
            mMenuFrame.setVisibility(INVISIBLE);
            mSecondaryMenuFrame.setVisibility(INVISIBLE);
            if (mOnClosedListener != null)
                mOnClosedListener.onClosed();
        } else if (mOnOpenedListener != null) {
            mOnOpenedListener.onOpened();
        }
    }

    private void setContentTranslation(float translationX) {
        mContentFrame.setTranslationX(translationX);
        invalidate();
    }

    private int getMenuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private float getTargetTranslation() {
        if (mState == STATE_CONTENT)
            return 0;
        return isOnRight(mState) ? -getMenuWidth() : getMenuWidth();
    }

    private boolean isOnRight(int menuState) {
        return menuState == STATE_SECONDARY_MENU || mMode == RIGHT;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int menuWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredWidth() - mBehindOffset), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        mMenuFrame.measure(menuWidthSpec, heightSpec);
        mSecondaryMenuFrame.measure(menuWidthSpec, heightSpec);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (mSlideAnimator == null)
            setContentTranslation(getTargetTranslation());
    }

    /** Draws the fade over the uncovered part of the menu and the shadow at the content's edge. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float translation = mContentFrame.getTranslationX();
        if (translation == 0)
            return;
        int edge = (int) (translation > 0 ? mContentFrame.getLeft() + translation : mContentFrame.getRight() + translation);
        drawFade(canvas, translation, edge);
        drawShadow(canvas, translation, edge);
    }

    private void drawFade(Canvas canvas, float translation, int edge) {
        int menuWidth = getMenuWidth();
        if (mFadeDegree <= 0 || menuWidth == 0)
            return;
        float openFraction = Math.min(1f, Math.abs(translation) / menuWidth);
        int alpha = (int) (255 * mFadeDegree * (1f - openFraction));
        if (alpha <= 0)
            return;
        canvas.save();
        if (translation > 0)
            canvas.clipRect(0, 0, edge, getHeight());
        else
            canvas.clipRect(edge, 0, getWidth(), getHeight());
        canvas.drawColor(Color.argb(alpha, 0, 0, 0));
        canvas.restore();
    }

    private void drawShadow(Canvas canvas, float translation, int edge) {
        Drawable shadow = mState == STATE_SECONDARY_MENU ? mSecondaryShadowDrawable : mShadowDrawable;
        if (shadow == null || mShadowWidth <= 0)
            return;
        if (translation > 0)
            shadow.setBounds(edge - mShadowWidth, 0, edge, getHeight());
        else
            shadow.setBounds(edge, 0, edge + mShadowWidth, getHeight());
        shadow.draw(canvas);
    }

    /**
     * While a menu shows, a touch on the visible content is taken and slides the content back.
     * Otherwise, in TOUCHMODE_FULLSCREEN, a horizontal swipe that does not start on an ignored
     * view opens the menu on the side it uncovers.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mIsSwipePossible = !isMenuShowing() && mTouchModeAbove == TOUCHMODE_FULLSCREEN && !isInIgnoredView(event);
                mIsClosingTouch = isMenuShowing() && isOnContent(event.getX());
                return mIsClosingTouch;
            case MotionEvent.ACTION_MOVE:
                return handleSwipeIfNeeded(event);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return mIsSwipePossible || mIsClosingTouch;
            case MotionEvent.ACTION_MOVE:
                handleSwipeIfNeeded(event);
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsClosingTouch)
                    showContent(true);
                return true;
            default:
                return true;
        }
    }

    private boolean handleSwipeIfNeeded(MotionEvent event) {
        if (!mIsSwipePossible)
            return false;
        float deltaX = event.getX() - mDownX;
        if (Math.abs(deltaX) <= mTouchSlop || Math.abs(deltaX) <= Math.abs(event.getY() - mDownY))
            return false;
        mIsSwipePossible = false;
        int state = deltaX > 0 ? getLeftMenuState() : getRightMenuState();
        if (state == STATE_CONTENT)
            return false;
        // In the library the content follows the finger while it is dragged. Here, once a move
        // passes the touch slop and is more horizontal than vertical, the content slides the whole
        // way on its own, animated, and the rest of the gesture moves nothing.
        slideTo(state, true);
        return true;
    }

    private int getLeftMenuState() {
        return (mMode & LEFT) != 0 ? STATE_MENU : STATE_CONTENT;
    }

    /** The right side shows the secondary menu when there is one, else (mode RIGHT) the menu. */
    private int getRightMenuState() {
        if ((mMode & RIGHT) == 0)
            return STATE_CONTENT;
        if (mSecondaryMenuFrame.getChildCount() > 0)
            return STATE_SECONDARY_MENU;
        return mMode == RIGHT ? STATE_MENU : STATE_CONTENT;
    }

    private boolean isOnContent(float x) {
        float translation = mContentFrame.getTranslationX();
        return x >= mContentFrame.getLeft() + translation && x < mContentFrame.getRight() + translation;
    }

    private boolean isInIgnoredView(MotionEvent event) {
        for (View view : mIgnoredViews) {
            if (view.getGlobalVisibleRect(mHitRect) && mHitRect.contains((int) event.getRawX(), (int) event.getRawY()))
                return true;
        }
        return false;
    }
}
