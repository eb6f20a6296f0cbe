/*
 * Holds one zone's rectangle in original page coordinates plus its projected screen rectangle, and
 * draws it with a dashed outline or a search highlight. Static factories build a zone from a
 * widget control or widget, choosing the text, image, video or base type. The container sets the
 * scale and right offset first; setHotzonetMatrix then maps the original rectangle into mRect,
 * which drawing, isClicked and the getters all read.
 */
package com.zaltafen.pmx_client.views.hotzone;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;

/**
 * Cette classe permet d'afficher et enregistrer les coordonnées des hotzones effectué en base
 */
public class HotzoneView {

    /**
     * Alpha on a 0–255 scale for the fill paint, about 20% opaque (50 / 255 ≈ 0.196).
     */
    public static final int ALPHA = 50;

    /**
     * Buffer for the nine matrix values, reused on every projection.
     */
    private final float[] mValues = new float[9];

    /**
     * Screen-space rectangle, empty until the first setHotzonetMatrix call; until then isClicked
     * returns false.
     */
    protected RectF mRect;
    public WidgetType mWidgetType;

    private Paint mPaint;
    private Paint mPaintSearch;
    private Paint mPaintSearchBorder;

    public long mWidgetId;

    /**
     * Zero until setHotzoneScale is called, which collapses the projected rectangle onto the
     * matrix translation.
     */
    private float mHotzoneScale;

    /**
     * Page-space coordinates, never changed here; the RectF passed to the constructor is stored as
     * is.
     */
    protected RectF mOriginalRect;

    /**
     * Added to x before scaling; the container sets it to the page width for right-page zones.
     */
    private float mRightOffset = 0;

    public HotzoneView(RectF rect, long widgetId, WidgetType widgetType) {
        mWidgetId = widgetId;
        mWidgetType = widgetType;
        mOriginalRect = rect;
        mRect = new RectF();
        iniHotzonePaint();
        initSearchPaint();
    }

    /**
     * Initialise les couleurs,epaisseur des lignes pour les vues hotzones
     */
    private void iniHotzonePaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(PMXApplication.getInstance().getResources().getColor
                (R.color.reader_widget_hotzone_highlighting));
        mPaint.setStyle(Paint.Style.STROKE);
        // Dashes of 10 px drawn and 5 px gap.
        mPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
        mPaint.setStrokeWidth(2);
    }

    /**
     * Initialise les couleurs et epaisseurs des hotzones sur la lkiste des resultats de recherche
     */
    private void initSearchPaint() {
        mPaintSearch = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintSearch.setColor(PMXApplication.getInstance().getResources().getColor(R.color
                .reader_search_result_hotzone_highlighting));
        mPaintSearch.setAlpha(ALPHA);
        mPaintSearch.setStyle(Paint.Style.FILL);

        mPaintSearchBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintSearchBorder.setColor(PMXApplication.getInstance().getResources().getColor(R.color
                .reader_search_result_hotzone_border));
        mPaintSearchBorder.setStyle(Paint.Style.STROKE);
        mPaintSearchBorder.setStrokeWidth(2);
    }


    /**
     * Fills with the translucent search paint, then draws the dashed outline on top, so normal
     * zones differ from search zones only by their border.
     */
    public void drawHotzone(Canvas canvas) {
        canvas.drawRoundRect(mRect, 5, 5, mPaintSearch);
        canvas.drawRoundRect(mRect, 5, 5, mPaint);
    }

    /**
     * Same fill as drawHotzone, but with a solid border colour.
     */
    public void drawSearchHotzone(Canvas canvas) {
        canvas.drawRoundRect(mRect, 5, 5, mPaintSearch);
        canvas.drawRoundRect(mRect, 5, 5, mPaintSearchBorder);
    }

    public static HotzoneView createHotzoneView(WidgetControl widgetControl) throws
            WidgetNotFoundException {
        // Converts x, y, width and height to left, top, right and bottom.
        RectF rect = new RectF(widgetControl.mX,
                widgetControl.mY,
                widgetControl.mX + widgetControl.mWidth,
                widgetControl.mY + widgetControl.mHeight);
        // TEXT and IMAGE controls get subclasses told whether the control has a non-empty icon
        // string; every other type gets the base class.
        switch (widgetControl.getType()) {
            case TEXT:
                return new TextHotzoneView(rect, widgetControl.getWidgetId(), widgetControl
                        .getType(), !TextUtils.isEmpty(widgetControl.mIcon));
            case IMAGE:
                return new ImageHotzoneView(rect, widgetControl.getWidgetId(), widgetControl
                        .getType(), !TextUtils.isEmpty(widgetControl.mIcon));
            default:
                return new HotzoneView(rect, widgetControl.getWidgetId(), widgetControl.getType());
        }
    }

    public static HotzoneView createVideoHotzoneView(Widget widget) {
        RectF rect = new RectF(widget.mX,
                widget.mY,
                widget.mX + widget.mWidth,
                widget.mY + widget.mHeight);

        // Always builds a VideoHotzoneView, whatever the widget's type.
        return new VideoHotzoneView(rect, widget.mId, widget.getType());
    }

    /**
     * Applique à la hotzone la meme matrice que l'image
     *
     * @param matrix
     */
    public void setHotzonetMatrix(Matrix matrix) {
        // x = transX + (page x + offset) × scale × scaleX, truncated to int. For example, transX
        // 0, scaleX 1, scale 0.75, offset 1440 and left 100 give 1155. The vertical edges use the
        // same factor with transY and no offset.
        matrix.getValues(mValues);
        // Enregistre la position de la hotzone en fonction de la matrice de l'image
        int left = (int) (mValues[Matrix.MTRANS_X] + (mOriginalRect.left + mRightOffset) * (mHotzoneScale * mValues[Matrix.MSCALE_X]));
        int right = (int) (mValues[Matrix.MTRANS_X] + (mOriginalRect.right + mRightOffset) * (mHotzoneScale * mValues[Matrix.MSCALE_X]));
        int top = (int) (mValues[Matrix.MTRANS_Y] + mOriginalRect.top * (mHotzoneScale * mValues[Matrix.MSCALE_X]));
        int bottom = (int) (mValues[Matrix.MTRANS_Y] + mOriginalRect.bottom * (mHotzoneScale * mValues[Matrix.MSCALE_X]));
        mRect.set(left, top, right, bottom);
    }

    public void setHotzoneScale(float originalScale) {
        this.mHotzoneScale = originalScale;
    }

    public void setRightOffset(float rightOffset) {
        this.mRightOffset = rightOffset;
    }

    /**
     * @param x coordonnée x du doigt
     * @param y coordonnée y du doigt
     * @return true si l'utilisateur à clické sur la hotzone
     */
    public boolean isClicked(int x, int y) {
        // Uses RectF.contains: left and top are inclusive, right and bottom exclusive, and an
        // empty rectangle contains nothing.
        return mRect.contains(x, y);
    }

    public int getLeft() {
        return (int) mRect.left;
    }

    public int getTop() {
        return (int) mRect.top;
    }

    public int getRight() {
        return (int) mRect.right;
    }

    public int getBottom() {
        return (int) mRect.bottom;
    }

    /**
     * The width is truncated after subtracting the float edges.
     */
    public int getWidth() {
        return (int) (mRect.right - mRect.left);
    }

    public int getHeight() {
        return (int) (mRect.bottom - mRect.top);
    }

    /**
     * PAGE, URL_INTERN and URL_EXTERN zones get priority 1; all other types get 0.
     */
    public int getTypePriority() {
        if (mWidgetType == WidgetType.PAGE || mWidgetType == WidgetType.URL_INTERN || mWidgetType
                == WidgetType.URL_EXTERN) {
            return 1;
        }
        return 0;
    }
}
