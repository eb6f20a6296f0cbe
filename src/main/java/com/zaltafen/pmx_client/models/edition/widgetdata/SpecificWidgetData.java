package com.zaltafen.pmx_client.models.edition.widgetdata;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Data that only the widget's own type uses, such as the title its screen shows.
 */
@DatabaseTable(tableName = SpecificWidgetData.DB_TABLE_NAME)
public class SpecificWidgetData {
    public static final String DB_TABLE_NAME = "specific_widget_data";
    public static final String DB_COLUMN_WIDGET_ID = "widget_id";
    public static final String DB_COLUMN_TITLE = "title";

    /**
     * Not in the JSON; set through the holder's setWidgetId, so it shares the widget's key.
     */
    @DatabaseField(columnName = DB_COLUMN_WIDGET_ID, id = true)
    public long mWidgetId;
    /**
     * Null when the JSON has no title.
     */
    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;

    public SpecificWidgetData() {
    }
}
