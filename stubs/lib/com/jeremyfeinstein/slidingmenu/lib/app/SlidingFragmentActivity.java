// Stand-in for the SlidingMenu library's SlidingFragmentActivity: written from the app's callers only.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * A FragmentActivity whose content lies above a SlidingMenu. After onCreate the views set with
 * setContentView move into the menu's content frame, and the menu takes their place in the window.
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mSlidingMenu = new SlidingMenu(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        attachSlidingMenu();
    }

    private void attachSlidingMenu() {
        // The library by default slides the whole window, action bar included; here only the
        // content slides.
        ViewGroup contentParent = (ViewGroup) super.findViewById(android.R.id.content);
        ViewGroup contentFrame = mSlidingMenu.getContentFrame();
        contentFrame.setBackground(createWindowBackground());
        while (contentParent.getChildCount() > 0) {
            View child = contentParent.getChildAt(0);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            contentParent.removeViewAt(0);
            contentFrame.addView(child, params);
        }
        contentParent.addView(mSlidingMenu, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // The content is drawn opaque, so a sliding menu does not show through it.
    private Drawable createWindowBackground() {
        TypedArray attributes = getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        Drawable background = attributes.getDrawable(0);
        attributes.recycle();
        return background;
    }

    /** Inflates the layout as the menu behind the content (setMenu replaces it later). */
    public void setBehindContentView(int layoutResId) {
        mSlidingMenu.setMenu(layoutResId);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    /** Finds views in the menus too, also before they are attached to the window. */
    @Override
    public <T extends View> T findViewById(int id) {
        T view = super.findViewById(id);
        if (view == null)
            view = mSlidingMenu.findViewById(id);
        return view;
    }
}
