/*
 * Maps the topic settings of the profile JSON; its only data, the topics-per-page setting, is kept
 * in its own table and referenced by id.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;

/**
 * Layout settings of the topics view; a single row (DatabaseHelper gives it the id 123).
 */
@DatabaseTable(tableName = TopicSettings.DB_TABLE_NAME)
public class TopicSettings {
    public static final String DB_TABLE_NAME = "topic_settings";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TOPICS_PER_PAGE_SETTING_ID = "topics_per_page_setting_id";

    /**
     * Not read from the JSON; it must be set before the row is stored.
     */
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public int mId;

    /**
     * foreignAutoRefresh makes ORMLite load the whole setting row when this row is read, rather
     * than only its id.
     */
    @SerializedName("topics_per_page")
    @DatabaseField(columnName = DB_COLUMN_TOPICS_PER_PAGE_SETTING_ID, foreign = true, foreignAutoRefresh = true)
    private TopicsPerPageSetting mTopicsPerPageSetting;

    public TopicSettings() {
    }

    public TopicsPerPageSetting getTopicsPerPageSetting() throws DataNotInJsonException {
        if (mTopicsPerPageSetting == null)
            throw new DataNotInJsonException("topics_per_page");
        return mTopicsPerPageSetting;
    }
}
