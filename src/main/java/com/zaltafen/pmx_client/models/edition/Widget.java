package com.zaltafen.pmx_client.models.edition;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.models.AbstractDataObject;
import com.zaltafen.pmx_client.models.edition.widgetdata.SharedWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.WidgetDataHolder;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.File;
import java.util.List;

/**
 * An interactive element of a page: its type, area and content, an optional file (a ".zip" file
 * is unpacked into a folder) and its controls and data.
 */
@DatabaseTable(tableName = Widget.DB_TABLE_NAME)
public class Widget extends AbstractDataObject implements DownloadableFile {
    public static final String DB_TABLE_NAME = "widgets";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_PAGE_ID = "page_id";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_TYPE = "type";
    public static final String DB_COLUMN_X = "x";
    public static final String DB_COLUMN_Y = "y";
    public static final String DB_COLUMN_WIDTH = "width";
    public static final String DB_COLUMN_HEIGHT = "height";
    public static final String DB_COLUMN_CONTENT = "content";
    public static final String DB_COLUMN_FILE_URL = "file_url";
    public static final String DB_COLUMN_DATA_HOLDER_ID = "data_holder_id";
    /**
     * Widget files are kept in this folder of the edition folder.
     */
    public static final String WIDGETS_FOLDER = "widgets";
    private static final String ZIP_EXTENSION = ".zip";

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    /**
     * ORMLite stores only the page id, so getPageId still works after the widget is read from the
     * database.
     */
    @DatabaseField(columnName = DB_COLUMN_PAGE_ID, foreign = true)
    private Page mPage;

    /**
     * Stored with the widget, since a widget read from the database has a page that holds only
     * its id.
     */
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID)
    private long mFallbackEditionId;

    /**
     * The type name, e.g. "url_extern" (see {@link WidgetType}).
     */
    @SerializedName("type")
    @DatabaseField(columnName = DB_COLUMN_TYPE)
    private String mType;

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

    /**
     * Text, URL, mail address or page id, depending on the type.
     */
    @SerializedName("content")
    @DatabaseField(columnName = DB_COLUMN_CONTENT)
    public String mContent;

    @SerializedName("file_url")
    @DatabaseField(columnName = DB_COLUMN_FILE_URL)
    private String mFileUrl;

    /**
     * Parsed only; the controls are stored in their own table.
     */
    @SerializedName("controls")
    public List<WidgetControl> mControls;

    /**
     * Optional; its rows are keyed by this widget's id.
     */
    @SerializedName("data")
    @DatabaseField(columnName = DB_COLUMN_DATA_HOLDER_ID, foreign = true, foreignAutoRefresh = true)
    public WidgetDataHolder mDataHolder;

    public Widget() {
    }

    @Override
    public long getId() {
        return mId;
    }

    public WidgetType getType() {
        return WidgetType.fromTypeName(mType);
    }

    public boolean isExternalBrowserWidget() {
        return getType() == WidgetType.URL_EXTERN;
    }

    public void setPage(Page page) {
        mPage = page;
    }

    public void setFallbackEditionId(long editionId) {
        mFallbackEditionId = editionId;
    }

    public long getPageId() throws PageNotFoundException {
        if (mPage == null)
            throw new PageNotFoundException();
        return mPage.mId;
    }

    public SharedWidgetData getSharedData() throws DataNotInJsonException {
        // A widget without "data" in the JSON throws instead of returning null.
        if (mDataHolder == null)
            throw new DataNotInJsonException("data");
        return mDataHolder.getSharedData();
    }

    boolean hasFile() {
        // A null URL and an empty URL both mean no file, so such widgets are left out of
        // downloads.
        return !TextUtils.isEmpty(mFileUrl);
    }

    @Override
    public String getFileUrl() {
        return mFileUrl;
    }

    /**
     * The downloaded file; it keeps the ".zip" of a zipped file URL.
     */
    @Override
    public String getFilePath() throws EditionNotFoundException {
        // Example: widget 12 with a URL ending in "a.zip" downloads to ".../widgets/12.zip" and is
        // unpacked into ".../widgets/12".
        return getLocalFilePath() + (mFileUrl != null && mFileUrl.endsWith(ZIP_EXTENSION) ? ZIP_EXTENSION : "");
    }

    /**
     * The file to use: the downloaded file, or the folder a zipped file was unpacked into.
     */
    public String getLocalFilePath() throws EditionNotFoundException {
        return FileHelper.getPathToEdition(getEditionId()) + File.separator + WIDGETS_FOLDER + File.separator + mId;
    }

    private long getEditionId() throws EditionNotFoundException {
        // The page's edition wins; the stored id is used when the page was read from the database
        // and has no edition.
        if (mPage != null && mPage.hasEdition()) {
            return mPage.getEditionId();
        }
        // 0 means the stored id was never set, since a long field starts at 0.
        if (mFallbackEditionId == 0)
            throw new EditionNotFoundException();
        return mFallbackEditionId;
    }
}
