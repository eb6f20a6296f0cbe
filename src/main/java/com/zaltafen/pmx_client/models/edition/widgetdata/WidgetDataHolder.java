package com.zaltafen.pmx_client.models.edition.widgetdata;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;

/**
 * The data of a widget: "shared" holds what every widget type may use, "specific" what one type
 * needs. All three rows are keyed by the widget id, which the JSON does not repeat.
 */
@DatabaseTable(tableName = WidgetDataHolder.DB_TABLE_NAME)
public class WidgetDataHolder {
    public static final String DB_TABLE_NAME = "widget_data_holders";
    public static final String DB_COLUMN_WIDGET_ID = "widget_id";
    public static final String DB_COLUMN_SHARED_DATA_ID = "shared_data_id";
    public static final String DB_COLUMN_SPECIFIC_DATA_ID = "specific_data_id";

    /**
     * Not in the JSON; setWidgetId sets it.
     */
    @DatabaseField(columnName = DB_COLUMN_WIDGET_ID, id = true)
    public long mWidgetId;

    /**
     * Stored as the shared row's key, which is the widget id; reading the holder also reads that
     * row.
     */
    @SerializedName("shared")
    @DatabaseField(columnName = DB_COLUMN_SHARED_DATA_ID, foreign = true, foreignAutoRefresh = true)
    public SharedWidgetData mSharedData;

    @SerializedName("specific")
    @DatabaseField(columnName = DB_COLUMN_SPECIFIC_DATA_ID, foreign = true, foreignAutoRefresh = true)
    public SpecificWidgetData mSpecificData;

    public WidgetDataHolder() {
    }

    /**
     * Keys this holder and its data by the widget, before they are stored.
     */
    public void setWidgetId(long widgetId) {
        mWidgetId = widgetId;
        // Either part may be missing from the JSON; only the present ones are keyed.
        if (mSharedData != null)
            mSharedData.mWidgetId = widgetId;
        if (mSpecificData != null)
            mSpecificData.mWidgetId = widgetId;
    }

    public SharedWidgetData getSharedData() throws DataNotInJsonException {
        // A missing "shared" object throws, so this never returns null.
        if (mSharedData == null)
            throw new DataNotInJsonException("shared");
        return mSharedData;
    }
}
