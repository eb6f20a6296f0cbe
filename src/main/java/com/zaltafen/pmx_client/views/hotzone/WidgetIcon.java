/*
 * Draws a round, filled icon button for one widget control, paired with a separate, larger circle
 * icon that serves as a sonar pulse. The constructor builds the paint, the sonar, the icon and the
 * animation in that order. Both views start invisible. animateWidgetControl runs the loaded
 * animation on the sonar only, while setScale and setLayoutParams keep the two views the same
 * size. Getters expose the control's coordinates and the sonar view.
 */
package com.zaltafen.pmx_client.views.hotzone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.views.IconView;

public class WidgetIcon extends IconView {

    /**
     * Sonar glyph text size, larger than ICON_SIZE so that the circle extends beyond the button.
     */
    public static final float SONAR_SIZE = 64;
    public static final float ICON_SIZE = 48;
    public static final String SHOW_ICONS_ALL = "all";
    public static final String SHOW_ICONS_NONE = "none";

    /**
     * 80 dp converted to pixels once, at class load, e.g. 160 px at density 2.
     */
    public static final int ICON_LAYOUT_SIZE = (int) (80 * PMXApplication.getDisplayMetrics().density);

    private Animation mAnimation;

    private Paint mPaint;
    private IconView mSonarBackground;
    /**
     * Starts at 1 and is applied to both the button and the sonar.
     */
    private float mScale = 1;
    private WidgetControl mWidgetControl;
    public boolean mIsSecondPage;

    public WidgetIcon(Context context, WidgetControl widgetControl) {
        super(context, Typeface.BOLD);
        setGravity(Gravity.CENTER);
        // Hidden until a caller changes the visibility.
        setVisibility(INVISIBLE);
        mWidgetControl = widgetControl;
        initPaint();
        // Must run before initIcon, because initIcon calls the setLayoutParams override, which
        // dereferences mSonarBackground.
        initSonar(context);
        initIcon();
        initAnimation();
    }

    private void initPaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(1 * PMXApplication.getDisplayMetrics().density);
        mPaint.setColor(getResources().getColor(R.color.reader_widget_button_background));
    }

    private void initSonar(Context context) {
        mSonarBackground = new IconView(context, Typeface.BOLD);
        mSonarBackground.setGravity(Gravity.CENTER);
        mSonarBackground.setTextSize(SONAR_SIZE);
        mSonarBackground.setTextColor(getResources().getColor(R.color.reader_widget_button_sonar));
        mSonarBackground.setIcon(R.string.icon_widget_circle);
        mSonarBackground.setVisibility(INVISIBLE);
    }

    private void initIcon() {
        // A square of ICON_LAYOUT_SIZE, and the same params object is handed to the sonar, so both
        // occupy the same area.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout
                .LayoutParams(ICON_LAYOUT_SIZE, ICON_LAYOUT_SIZE);
        setLayoutParams(layoutParams);
        // Sets the icon glyph from the control's icon string resource.
        setBackgroundWithType(mWidgetControl.getWidgetIconId());
        setTextSize(ICON_SIZE);
        setGravity(Gravity.CENTER);
        setTextColor(getResources().getColor(R.color.reader_widget_button_icon));
    }

    private void initAnimation() {
        mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.widgets_animation);
    }

    public WidgetControl getWidgetControl() {
        return mWidgetControl;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        // Circle centred in the view with radius half the width, using integer division, e.g. 80
        // px for a 160 px view.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, mPaint);
        // Appel le onDraw() de la classe mère pour que le text ai un z order plus élevé que le
        // backhgound dessiné au-dessus
        super.onDraw(canvas);
    }

    public IconView getSonar() {
        return mSonarBackground;
    }

    /**
     * Only the sonar animates; the same Animation instance is restarted on each call.
     */
    public void animateWidgetControl() {
        mSonarBackground.startAnimation(mAnimation);
    }

    public void setBackgroundWithType(int iconStringResId) {
        setIcon(iconStringResId);
    }

    /**
     * Both views receive the same params object, so a later change to it affects both.
     */
    public void setLayoutParams(RelativeLayout.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);
        mSonarBackground.setLayoutParams(layoutParams);
    }

    public int getControlX() {
        return mWidgetControl.mX;
    }

    public int getControlY() {
        return mWidgetControl.mY;
    }

    public int getControlWidth() {
        return mWidgetControl.mWidth;
    }

    public int getControlHeight() {
        return mWidgetControl.mHeight;
    }

    public void setSonarVisibility(int visibility) {
        mSonarBackground.setVisibility(visibility);
    }

    /**
     * Scales the button and the sonar equally about their own pivots.
     */
    public void setScale(float pScale){
        this.mScale = pScale;
        setScaleY(mScale);
        setScaleX(mScale);
        mSonarBackground.setScaleX(mScale);
        mSonarBackground.setScaleY(mScale);
    }
}
