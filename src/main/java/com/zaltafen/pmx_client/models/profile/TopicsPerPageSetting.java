/*
 * Maps the "topics_per_page" object of the topic settings onto one stored row, with a count for
 * each screen orientation.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * How many topics one page of the topics view shows; a single row (id 123).
 */
@DatabaseTable(tableName = TopicsPerPageSetting.DB_TABLE_NAME)
public class TopicsPerPageSetting {
    public static final String DB_TABLE_NAME = "topics_per_page_settings";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_PORTRAIT = "portrait";
    public static final String DB_COLUMN_LANDSCAPE = "landscape";

    /**
     * Absent from the JSON, so it must be set before storing; TopicSettings refers to the row by
     * this id.
     */
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public int mId;
    @SerializedName("portrait")
    @DatabaseField(columnName = DB_COLUMN_PORTRAIT)
    public int mPortrait;
    @SerializedName("landscape")
    @DatabaseField(columnName = DB_COLUMN_LANDSCAPE)
    public int mLandscape;

    public TopicsPerPageSetting() {
    }
}
