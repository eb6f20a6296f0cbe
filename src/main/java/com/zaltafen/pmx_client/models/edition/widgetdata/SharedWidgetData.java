/*
 * Holds a widget's shared data, which Gson reads from the JSON and ORMLite stores as one row per
 * widget. The widget id keys the row but is not in the JSON; it comes from
 * WidgetDataHolder.setWidgetId.
 */
package com.zaltafen.pmx_client.models.edition.widgetdata;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Data any widget may carry; a deep link names the edition and page it opens.
 */
@DatabaseTable(tableName = SharedWidgetData.DB_TABLE_NAME)
public class SharedWidgetData {
    public static final String DB_TABLE_NAME = "shared_widget_data";
    public static final String DB_COLUMN_WIDGET_ID = "widget_id";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_PAGE_NUMBER = "page_number";

    /**
     * Primary key, so each widget has at most one row in this table.
     */
    @DatabaseField(columnName = DB_COLUMN_WIDGET_ID, id = true)
    public long mWidgetId;
    @SerializedName("edition_id")
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID)
    public long mEditionId;
    /**
     * One-based.
     */
    @SerializedName("page_number")
    @DatabaseField(columnName = DB_COLUMN_PAGE_NUMBER)
    public int mPageNumber;

    /**
     * ORMLite needs this no-argument constructor to build the rows it reads.
     */
    public SharedWidgetData() {
    }
}
