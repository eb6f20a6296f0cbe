/*
 * Models one placed control of an edition page: its rectangle (mX, mY, mWidth, mHeight) and an
 * icon key, read from JSON by Gson and stored by ORMLite under mId. Questions about content, type,
 * page and file are passed to the linked Widget, which is loaded through the widget_id foreign
 * column. Each of those getters throws WidgetNotFoundException when the link is null, instead of
 * failing on a null dereference. isTextWidgetControl turns that missing-widget case into false,
 * and getWidgetIconId maps the icon key to a string resource.
 */
package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.AbstractDataObject;

public class WidgetControl extends AbstractDataObject {

    public static final String DB_COLUMN_WIDGET_ID = "widget_id";
    public static final String DB_COLUMN_X = "x";
    public static final String DB_COLUMN_Y = "y";
    public static final String DB_COLUMN_WIDTH = "width";
    public static final String DB_COLUMN_HEIGHT = "height";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_ICON = "icon";
    /**
     * Starts as an empty Widget, so setWidgetId has an object to write into on a new control. With
     * foreignAutoRefresh, ORMLite fills the referenced widget's fields when this row is read.
     */
    @DatabaseField(columnName = DB_COLUMN_WIDGET_ID, foreignAutoRefresh = true, foreign = true)
    private Widget mWidget = new Widget();
    @SerializedName("x")
    @DatabaseField(columnName = DB_COLUMN_X)
    public int mX;
    @SerializedName("y")
    @DatabaseField(columnName = DB_COLUMN_Y)
    public int mY;
    @SerializedName("width")
    @DatabaseField(columnName = DB_COLUMN_WIDTH)
    public int mWidth;
    @SerializedName("height")
    @DatabaseField(columnName = DB_COLUMN_HEIGHT)
    public int mHeight;
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;
    @SerializedName("icon")
    @DatabaseField(columnName = DB_COLUMN_ICON)
    public String mIcon;

    public WidgetControl() {
    }

    @Override
    public long getId() {
        return mId;
    }

    public long getWidgetId() throws WidgetNotFoundException {
        if (mWidget == null)
            throw new WidgetNotFoundException("No widget found at widget control with id: " + mId);
        return mWidget.mId;
    }

    /**
     * Writes the id into the existing Widget object rather than replacing it; when mWidget is null
     * the call does nothing.
     */
    public void setWidgetId(long widgetId) {
        if (mWidget != null)
            mWidget.mId = widgetId;
    }

    /**
     * Two-step lookup: the widget must exist here, then the widget resolves its own page and may
     * throw PageNotFoundException.
     */
    public long getPageId() throws PageNotFoundException, WidgetNotFoundException {
        if (mWidget == null)
            throw new WidgetNotFoundException("No widget found at widget control with id: " + mId);

        return mWidget.getPageId();
    }

    public WidgetType getType() throws WidgetNotFoundException {
        if (mWidget == null)
            throw new WidgetNotFoundException("No widget found at widget control with id: " + mId);
        return mWidget.getType();
    }

    public String getContent() throws WidgetNotFoundException {
        if (mWidget == null)
            throw new WidgetNotFoundException("No widget found at widget control with id: " + mId);
        return mWidget.mContent;
    }

    /**
     * The path comes from the widget, whose own lookup can fail at the page or edition level,
     * hence the three exception types.
     */
    public String getLocalFilePath() throws EditionNotFoundException, PageNotFoundException, WidgetNotFoundException {
        if (mWidget == null)
            throw new WidgetNotFoundException("No widget found at widget control with id: " + mId);
        return mWidget.getLocalFilePath();
    }

    //return button icon resource id according on the icon type
    public int getWidgetIconId() {
        // Keys are checked in order, and any other value falls back to the weblink icon. For
        // example, "maps" yields icon_widget_map and "video" yields icon_widget_play. Matching is
        // case-sensitive, so "Image" gets the weblink icon.
        return mIcon.equals("image") ? R.string.icon_widget_image :
                mIcon.equals("text") ? R.string.icon_widget_text :
                        mIcon.equals("audio") ? R.string.icon_widget_audio :
                                mIcon.equals("video") ? R.string.icon_widget_play :
                                        mIcon.equals("email") ? R.string.icon_widget_email :
                                                mIcon.equals("maps") ? R.string.icon_widget_map :
                                                        mIcon.equals("gallery") ? R.string.icon_widget_image_gallery :
                                                                mIcon.equals("facebook") ? R.string.icon_widget_facebook :
                                                                        mIcon.equals("twitter") ? R.string.icon_widget_twitter :
                                                                                mIcon.equals("youtube") ? R.string.icon_widget_youtube :
                                                                                        R.string.icon_widget_weblink;
    }

    public boolean isTextWidgetControl() {
        // A missing widget counts as not text, so callers can test without handling
        // WidgetNotFoundException.
        try {
            return getType() == WidgetType.TEXT;
        } catch (WidgetNotFoundException e) {
            return false;
        }
    }
}
