/*
 * Draws and hit-tests the clickable zones for the two pages of a spread, and briefly shows them
 * with a show animation. initHotzonesAsync loads the left and right zone lists on a background
 * thread, then applies the stored scale on the UI thread. setOriginalImageScale stores the scale
 * and page width, and setHotzoneMatrix projects every zone through the image matrix; each zone's
 * scale and offset must be set before the matrix, or its rectangle collapses. For each zone,
 * onDraw picks the search style, the normal style or nothing, based on mSearchResultWidgetId and
 * text mode. A touch is tested against the left list and then the right, and a click event for the
 * first hit, or a missed event, is posted on the bus.
 */
package com.zaltafen.pmx_client.views.hotzone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.HotzoneViewNotFoundException;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickMissedEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Cette classe permet d'afficher et animer l'ensemble des hotzones de la page courante
 */
public class HotzoneContainerView extends View implements Animation.AnimationListener {

    /**
     * Sentinel for mSearchResultWidgetId meaning no single result is highlighted, so every
     * non-text zone is drawn in the normal style.
     */
    public static final long ALL_HOTZONES_ID = -1;

    /**
     * Both lists start empty, so drawing and touch tests do nothing before loading; initHotzones
     * replaces them whole rather than filling them.
     */
    private List<HotzoneView> mLeftHotzoneViews;
    private List<HotzoneView> mRightHotzoneViews;

    /**
     * Ratio of container width to original page width that each zone multiplies its page
     * coordinates by, e.g. 1080 / 1440 = 0.75.
     */
    private float mOriginalScale;

    /**
     * Width of one original page, given to right-page zones as an x offset so that they sit after
     * the left page in spread coordinates.
     */
    private float mOriginalWidth;
    /**
     * Zone whose widget id matches is drawn in the search style. The value starts at 0, not
     * ALL_HOTZONES_ID, so before any animate call only text zones are drawn, and only in text
     * mode.
     */
    private long mSearchResultWidgetId;

    private final AnimationSet mAnimation;
    /**
     * When true, text zones are drawn whatever the search state.
     */
    private boolean mIsTextModeEnabled;

    public HotzoneContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mLeftHotzoneViews = new ArrayList<>();
        mRightHotzoneViews = new ArrayList<>();

        // The loaded resource is cast to AnimationSet. The listener makes this view visible when
        // the animation starts and GONE when it ends, so zones show only while it runs.
        mAnimation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.widget_controls_show);
        mAnimation.setAnimationListener(this);
    }

    public void setTextModeEnabled(boolean isEnabled){
        mIsTextModeEnabled = isEnabled;
    }
    /**
     * Initilalise l'ensemble des hotzones de deux pages d'un spread dans un asynctask afin d'éviter d'avoir un ui thread slow
     *
     * @param primePageId  l'id de la page gauche
     * @param secondPageId l'id de la page droite
     */
    public void initHotzonesAsync(final long primePageId, final long secondPageId) {
        // initHotzones assigns the lists off the UI thread. onPostExecute then runs on the UI
        // thread and pushes the stored scale and offset into the new zones, which otherwise keep a
        // scale of 0.
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                initHotzones(primePageId, secondPageId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                setOriginalImageScale();
            }
        });
    }


    /**
     * Initialise l'ensemble des hotzones de deux pages d'un spread
     *
     * @param primePageId  l'id de la page gauche
     * @param secondPageId l'id de la page droite
     */
    private void initHotzones(long primePageId, long secondPageId) {
        // An id of zero or less leaves that side's current list unchanged.
        if (primePageId > 0) {
            mLeftHotzoneViews = DatabaseHelper.getHotzoneViewsOfPage(primePageId);
        }

        if (secondPageId > 0) {
            mRightHotzoneViews = DatabaseHelper.getHotzoneViewsOfPage(secondPageId);
        }
    }

    /**
     * Returns only a VideoHotzoneView whose id matches, searching the left list first. It throws
     * when none matches, including when a non-video zone has that id.
     */
    public HotzoneView getHotzoneView(long widgetId) throws HotzoneViewNotFoundException {

        for (HotzoneView hotzoneView : mLeftHotzoneViews) {
            if (hotzoneView.mWidgetId == widgetId && hotzoneView instanceof VideoHotzoneView) {
                return hotzoneView;
            }
        }
        for (HotzoneView hotzoneView : mRightHotzoneViews) {
            if (hotzoneView.mWidgetId == widgetId && hotzoneView instanceof VideoHotzoneView) {
                return hotzoneView;
            }
        }

        throw new HotzoneViewNotFoundException(widgetId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawHotzones(canvas);
    }

    private void drawHotzones(Canvas canvas) {
        drawHotzones(canvas, mLeftHotzoneViews);
        drawHotzones(canvas, mRightHotzoneViews);
    }

    /**
     * Parcours l'ensmble des hotzones et les affiches dans le canevas
     *
     * @param canvas
     */
    private void drawHotzones(Canvas canvas, List<HotzoneView> hotzoneViews) {
        for (HotzoneView hotzoneView : hotzoneViews) {
            // A search match takes precedence and is drawn whatever its type or the text mode.
            if (mSearchResultWidgetId == hotzoneView.mWidgetId) {
                hotzoneView.drawSearchHotzone(canvas);
            } else if (shouldDrawHotzone(hotzoneView)) {
                hotzoneView.drawHotzone(canvas);
            }
        }
    }

    private boolean shouldDrawHotzone(HotzoneView hotzoneView) {
        boolean isTextHotzone = hotzoneView instanceof TextHotzoneView;
        // && binds tighter than ||: the zone is drawn if all zones are shown and it is not text,
        // or if it is text and text mode is on. With id 7 searched, a non-text zone 3 is skipped.
        return mSearchResultWidgetId == ALL_HOTZONES_ID && !isTextHotzone || isTextHotzone && mIsTextModeEnabled;
    }

    /**
     * Applique la matrice de l'image aux hotzones
     *
     * @param matrix
     */
    public void setHotzoneMatrix(Matrix matrix) {
        // Both lists get the same matrix; right-page zones differ only through their stored
        // offset.
        for (HotzoneView hotzoneView : mLeftHotzoneViews) {
            hotzoneView.setHotzonetMatrix(matrix);
        }
        for (HotzoneView hotzoneView : mRightHotzoneViews) {
            hotzoneView.setHotzonetMatrix(matrix);
        }
    }

    /**
     * Touch coordinates are truncated to int. Left zones win overlaps over right ones, and earlier
     * entries over later ones, and at most one event is posted.
     */
    public void checkHotzoneOnClick(MotionEvent event) {
        // On pages
        for (HotzoneView hotzoneView : mLeftHotzoneViews) {
            if (hotzoneView.isClicked((int) event.getX(), (int) event.getY())) {
                EventBusProvider.getInstance().post(new HotzoneClickEvent
                        (hotzoneView));
                return;
            }
        }
        for (HotzoneView hotzoneView : mRightHotzoneViews) {
            if (hotzoneView.isClicked((int) event.getX(), (int) event.getY())) {
                EventBusProvider.getInstance().post(new HotzoneClickEvent
                        (hotzoneView));
                return;
            }
        }
        // Posted when no zone contains the point, including when both lists are empty.
        EventBusProvider.getInstance().post(new HotzoneClickMissedEvent());
    }

    /**
     * Enregistre le scale de l'image originale par rapport à l'écran afin d'en déduire le scale des
     * hotzones
     */
    public void setOriginalImageScale(float containerWidth, float width) {
        // Float division: a container of 1080 over a width of 1440 gives 0.75.
        mOriginalScale = containerWidth / width;
        mOriginalWidth = width;
        setOriginalImageScale();
    }

    /**
     * Only right-page zones get the page-width offset; left zones keep 0. Projected rectangles are
     * not recomputed until the next setHotzoneMatrix call.
     */
    public void setOriginalImageScale() {
        for (HotzoneView hotzoneView : mLeftHotzoneViews) {
            hotzoneView.setHotzoneScale(mOriginalScale);
        }

        for (HotzoneView hotzoneView : mRightHotzoneViews) {
            hotzoneView.setHotzoneScale(mOriginalScale);
            hotzoneView.setRightOffset(mOriginalWidth);
        }
    }

    public void animateAllHotzones() {
        // The id is set before animating, so the frames drawn during the animation already use the
        // new highlighting.
        mSearchResultWidgetId = ALL_HOTZONES_ID;
        startAnimation();
    }

    private void startAnimation() {
        setAnimation(mAnimation);
        startAnimation(mAnimation);
    }

    public void animateHotzoneOfWidget(long id) {
        mSearchResultWidgetId = id;
        startAnimation();
    }

    @Override
    public void onAnimationStart(Animation animation) {
        setVisibility(VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Hides the zones again once the show animation finishes.
        setVisibility(GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
