/*
 * Represents a profile category that Gson parses from HAL JSON and ORMLite stores, and that serves
 * as a tree node through AbstractNodeData, with mParentId as parent and mWeight as position. After
 * parsing, initUrlsFromJsonHalLinks copies the covers, next-covers and image links into plain
 * string fields so they can be stored. Paging state for the category's covers (current page, total
 * pages, whether covers were initialized) lives only in database columns, since those fields have
 * no JSON name.
 */
package com.zaltafen.pmx_client.models.profile;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.interfaces.JsonHalCompatible;
import com.zaltafen.pmx_client.models.AbstractNodeData;
import com.zaltafen.pmx_client.models.hal.links.CategoryLinks;

public class Category extends AbstractNodeData implements JsonHalCompatible {
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_PARENT_ID = "parent_id";
    public static final String DB_COLUMN_NAME = "name";
    public static final String DB_COLUMN_WEIGHT = "weight";
    public static final String DB_COLUMN_TOPIC_ID = "topic_id";
    public static final String DB_COLUMN_COVERS_URL = "covers_url";
    public static final String DB_COLUMN_NEXT_COVERS_URL = "next_covers_url";
    public static final String DB_COLUMN_CURRENT_PAGE_NUMBER = "current_page_number";
    public static final String DB_COLUMN_TOTAL_PAGES = "total_pages";
    public static final String DB_COLUMN_ARE_COVERS_INITIALIZED = "are_covers_initialized";
    public static final String DB_COLUMN_IMAGE_URL = "image_url";
    /**
     * Derived by ORMLite from this class, so queries can name the table without a hard-coded
     * string.
     */
    public static final String DB_TABLE_NAME = DatabaseTableConfig.extractTableName(Category.class);
    private static final String LOG_TAG = Category.class.getSimpleName();
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    /**
     * Boxed so that a missing or null parent_id stays null and getParentId passes it on; a
     * primitive would read as 0.
     */
    @SerializedName("parent_id")
    @DatabaseField(columnName = DB_COLUMN_PARENT_ID)
    public Long mParentId;

    @SerializedName("name")
    @DatabaseField(columnName = DB_COLUMN_NAME)
    public String mName;

    @SerializedName("weight")
    @DatabaseField(columnName = DB_COLUMN_WEIGHT)
    public int mWeight;
    @DatabaseField(columnName = DB_COLUMN_CURRENT_PAGE_NUMBER)
    public int mCurrentPageNumber;
    @DatabaseField(columnName = DB_COLUMN_TOTAL_PAGES)
    public int mTotalPages;
    @DatabaseField(columnName = DB_COLUMN_ARE_COVERS_INITIALIZED)
    public boolean mAreCoversInitialized;
    @DatabaseField(columnName = DB_COLUMN_IMAGE_URL)
    public String mImageUrl;

    /**
     * Parsed from the nested "topic" object but stored only as its id in topic_id;
     * foreignAutoRefresh reloads the Topic when the category is read.
     */
    @SerializedName("topic")
    @DatabaseField(columnName = DB_COLUMN_TOPIC_ID, foreignAutoRefresh = true, foreign = true)
    private Topic mTopic;
    @DatabaseField(columnName = DB_COLUMN_COVERS_URL)
    public String mCoversUrl;
    @DatabaseField(columnName = DB_COLUMN_NEXT_COVERS_URL)
    public String mNextCoversUrl;

    @SerializedName("_links")
    private CategoryLinks mLinks;

    public Category() {
    }

    /**
     * Builds a category known only by its id, with empty rather than null cover URLs.
     */
    public Category(long id) {
        mId = id;
        mCoversUrl = "";
        mNextCoversUrl = "";
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public void initUrlsFromJsonHalLinks() {
        // Without a "_links" object there is nothing to copy, and the existing URL fields are
        // kept.
        if (mLinks == null) return;

        // Each setter catches its own exception, so a missing covers link does not stop the
        // next-covers and image URLs from being set. A missing link leaves its field unchanged and
        // logs a warning.
        trySetCoversUrl();

        trySetNextCoversUrl();

        trySetImageUrl();
    }

    private void trySetCoversUrl() {
        try {
            mCoversUrl = mLinks.getCoversUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetCoversUrl ::" + e.getMessage());
        }
    }

    private void trySetNextCoversUrl() {
        try {
            mNextCoversUrl = mLinks.getNextCoversUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetNextCoversUrl ::" + e.getMessage());
        }
    }

    private void trySetImageUrl() {
        try {
            mImageUrl = mLinks.getImageUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetImageUrl ::" + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public Long getParentId() {
        return mParentId;
    }

    @Override
    public int getPosition() {
        return mWeight;
    }

    @Override
    public String getTitle() {
        return mName;
    }

    /**
     * Unlike the other getters, this one throws DataNotInJsonException when the topic was neither
     * parsed nor loaded.
     */
    public Topic getTopic() throws DataNotInJsonException {
        if (mTopic == null)
            throw new DataNotInJsonException("topic");
        return mTopic;
    }

}
