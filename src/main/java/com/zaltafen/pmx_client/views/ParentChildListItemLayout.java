/*
 * List item layout that switches its background among three colors read from XML attributes: one
 * for selected, one for an unselected child and one for an unselected parent. Selecting and
 * unselecting a parent also call an optional SelectionListener, while unselecting a child only
 * changes the color.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zaltafen.pmx_client.R;

public class ParentChildListItemLayout extends RelativeLayout {

    private int mColorListItemSelected;
    private int mColorListItemUnselected;
    private int mColorParentItemUnselected;
    /**
     * May stay null; both invoke helpers check it before calling it.
     */
    private SelectionListener mSelectionListener;

    public ParentChildListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(attrs);
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        mSelectionListener = selectionListener;
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray attributeArray = getContext().obtainStyledAttributes(attrs, R.styleable.ParentChildListItemLayout);
        // Only attributes present in the XML are visited, so for an absent attribute the default
        // color resource below is never read and the field stays 0, which as a color is fully
        // transparent.
        int indexCount = attributeArray.getIndexCount();
        for (int i = 0; i < indexCount; ++i) {
            int attribute = attributeArray.getIndex(i);

            switch (attribute) {
                case R.styleable.ParentChildListItemLayout_colorListItemSelected:
                    mColorListItemSelected = attributeArray.getColor(
                            i,
                            getResources().getColor(R.color.kiosk_left_menu_parent_item_selected));
                    break;
                case R.styleable.ParentChildListItemLayout_colorListItemUnselected:
                    mColorListItemUnselected = attributeArray.getColor(
                            i,
                            getResources().getColor(R.color.kiosk_left_menu_child_item));
                    break;
                case R.styleable.ParentChildListItemLayout_colorParentItemUnselected:
                    mColorParentItemUnselected = attributeArray.getColor(
                            i,
                            getResources().getColor(R.color.kiosk_left_menu_parent_item_unselected));
                    break;
            }
        }
        // The TypedArray must be recycled after use, and nothing reads it afterwards.
        attributeArray.recycle();
    }

    public void setListItemSelected() {
        // The color is set before the listener runs, so the listener sees the item already
        // recolored.
        setBackgroundColor(mColorListItemSelected);
        invokeListItemSelected();
    }

    private void invokeListItemSelected() {
        if (mSelectionListener != null) {
            mSelectionListener.onListItemSelected();
        }
    }

    public void setListItemUnselected() {
        setBackgroundColor(mColorListItemUnselected);
    }

    public void setParentItemUnselected() {
        setBackgroundColor(mColorParentItemUnselected);
        invokeParentItemUnselected();
    }

    private void invokeParentItemUnselected() {
        if (mSelectionListener != null) {
            mSelectionListener.onParentItemUnselected();
        }
    }

    /**
     * Callbacks for the two transitions that notify; setListItemUnselected has none.
     */
    public static interface SelectionListener {

        public void onListItemSelected();

        public void onParentItemUnselected();
    }
}
