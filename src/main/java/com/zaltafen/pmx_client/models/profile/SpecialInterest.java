/*
 * Maps one menu link of the profile JSON onto a stored row; the server's id is the primary key,
 * and position carries the order the server gives.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A link of the menu, opened in the internal browser or, if external, in the system browser.
 */
@DatabaseTable(tableName = SpecialInterest.DB_TABLE_NAME)
public class SpecialInterest {
    public static final String DB_TABLE_NAME = "special_interests";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_POSITION = "position";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_URL = "url";
    public static final String DB_COLUMN_IS_EXTERNAL_LINK = "is_external_link";

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;
    /**
     * Stored as given; nothing here sorts by it, so ordering is up to whoever reads the rows.
     */
    @SerializedName("position")
    @DatabaseField(columnName = DB_COLUMN_POSITION)
    public int mPosition;
    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;
    @SerializedName("url")
    @DatabaseField(columnName = DB_COLUMN_URL)
    public String mUrl;
    /**
     * Chooses between the two browsers named in the class comment; false when the JSON omits the
     * key, since Gson leaves the primitive at its default.
     */
    @SerializedName("is_external_link")
    @DatabaseField(columnName = DB_COLUMN_IS_EXTERNAL_LINK)
    public boolean mIsExternalLink;

    public SpecialInterest() {
    }
}
