/*
 * Maps one kiosk topic from the JSON onto a stored row and finds its category on demand:
 * getCategory looks the category id up through DatabaseHelper each time it is called, so the
 * category must already be stored.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;

/**
 * A topic tile of the kiosk; tapping it opens its category.
 */
@DatabaseTable(tableName = Topic.DB_TABLE_NAME)
public class Topic {
    public static final String DB_TABLE_NAME = "topics";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_CATEGORY_ID = "category_id";
    public static final String DB_COLUMN_POSITION = "position";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_IMAGE_URL = "image_url";

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;
    /**
     * Only the category's id is kept, not a foreign reference, so the table holds no link to the
     * categories table and getCategory does the lookup.
     */
    @SerializedName("category_id")
    @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID)
    public long mCategoryId;
    @SerializedName("position")
    @DatabaseField(columnName = DB_COLUMN_POSITION)
    public int mPosition;
    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;
    @SerializedName("image_url")
    @DatabaseField(columnName = DB_COLUMN_IMAGE_URL)
    public String mImageUrl;

    public Topic() {
    }

    /**
     * Throws CategoryNotFoundException when no stored category has this id.
     */
    public Category getCategory() throws CategoryNotFoundException {
        return DatabaseHelper.getCategory(mCategoryId);
    }
}
