package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.File;
import java.util.List;

/**
 * A page of an edition. Its image is served plain ("image_url", also at a given width); the page
 * file the reader shows is served encrypted ("file_url") and stored as it came.
 */
@DatabaseTable(tableName = Page.DB_TABLE_NAME)
public class Page implements DownloadableFile {
    public static final String DB_TABLE_NAME = "pages";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_POSITION = "position";
    public static final String DB_COLUMN_INDEX = "page_index";
    public static final String DB_COLUMN_IMAGE_URL = "image_url";
    public static final String DB_COLUMN_FILE_URL = "file_url";
    /**
     * Page thumbnails are kept in this folder of the edition folder.
     */
    public static final String THUMBNAILS_FOLDER = "thumbnails";

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    /**
     * ORMLite stores only the edition id, so a page read from the database may have no edition
     * object set.
     */
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID, foreign = true)
    private Edition mEdition;

    /**
     * One-based, as the JSON gives it.
     */
    @SerializedName("position")
    @DatabaseField(columnName = DB_COLUMN_POSITION)
    public int mPosition;

    /**
     * Zero-based, set from the position when the edition is parsed.
     */
    @DatabaseField(columnName = DB_COLUMN_INDEX)
    public int mIndex;

    @SerializedName("image_url")
    @DatabaseField(columnName = DB_COLUMN_IMAGE_URL)
    public String mImageUrl;

    @SerializedName("file_url")
    @DatabaseField(columnName = DB_COLUMN_FILE_URL)
    private String mFileUrl;

    /**
     * Not a database field; widgets are stored in their own table.
     */
    @SerializedName("widgets")
    private List<Widget> mWidgets;

    public Page() {
    }

    /**
     * A page known only by its ids, enough to find its files.
     */
    public Page(long id, long editionId) {
        // The edition object carries only its id, which is all the file paths need.
        mId = id;
        mEdition = new Edition();
        mEdition.mId = editionId;
    }

    @Override
    public long getId() {
        return mId;
    }

    public void setEdition(Edition edition) {
        mEdition = edition;
    }

    /**
     * Package-private; Widget uses it to prefer the page's edition id over its own stored one.
     */
    boolean hasEdition() {
        return mEdition != null;
    }

    public long getEditionId() throws EditionNotFoundException {
        if (mEdition == null)
            throw new EditionNotFoundException();
        return mEdition.mId;
    }

    /**
     * The parsed widgets; a page read from the database reads its widgets from there.
     */
    public List<Widget> getWidgets() {
        // A page parsed without a "widgets" key also falls back to the database.
        return mWidgets != null ? mWidgets : DatabaseHelper.getAllWidgetsOfPage(mId);
    }

    /**
     * The plain page image, which can be shown without the downloaded page file.
     */
    public String getDownloadUrl() {
        return mImageUrl;
    }

    @Override
    public String getFileUrl() {
        return mFileUrl;
    }

    @Override
    public String getFilePath() throws EditionNotFoundException {
        // The file name is the page id with no extension.
        return FileHelper.getPagesFolderPath(getEditionId()) + File.separator + mId;
    }

    public String getThumbnailPath() throws EditionNotFoundException {
        // Same file name as the page file, but in the edition's thumbnails folder.
        return FileHelper.getPathToEdition(getEditionId()) + File.separator + THUMBNAILS_FOLDER + File.separator + mId;
    }
}
