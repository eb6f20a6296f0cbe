package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Web shop offering the printed edition of a cover. The edition id is not in the JSON; it is set
 * from the cover the shop came with.
 */
@DatabaseTable(tableName = Shop.DB_TABLE_NAME)
public class Shop {
    public static final String DB_TABLE_NAME = "shops";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_URL = "url";
    public static final String DB_COLUMN_BUTTON_TEXT = "button_text";

    /**
     * The shop's own id is the primary key, apart from the edition it belongs to.
     */
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;
    /**
     * Not in the JSON, so it stays 0 after parsing until it is set from the cover.
     */
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID)
    public long mEditionId;
    @SerializedName("url")
    @DatabaseField(columnName = DB_COLUMN_URL)
    public String mUrl;
    @SerializedName("button_text")
    @DatabaseField(columnName = DB_COLUMN_BUTTON_TEXT)
    public String mButtonText;

    public Shop() {
    }
}
