/*
 * Maps a subscription type of the profile JSON: the id, the title and the product ids of both app
 * stores go to its table. The category ids stay in memory as a list, because that field has no
 * DatabaseField, and getCategoryIds hands them out so they can be stored as separate rows.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscription the stores sell. Its category ids come from the JSON and are stored apart, as
 * {@link CategoryId} rows.
 */
@DatabaseTable(tableName = SubscriptionType.DB_TABLE_NAME)
public class SubscriptionType {
    public static final String DB_TABLE_NAME = "subscription_types";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_GOOGLE_PRODUCT_ID = "google_product_id";
    public static final String DB_COLUMN_AMAZON_PRODUCT_ID = "amazon_product_id";

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;
    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;
    @SerializedName("google_product_id")
    @DatabaseField(columnName = DB_COLUMN_GOOGLE_PRODUCT_ID)
    public String mGoogleProductId;
    @SerializedName("amazon_product_id")
    @DatabaseField(columnName = DB_COLUMN_AMAZON_PRODUCT_ID)
    public String mAmazonProductId;

    @SerializedName("category_ids")
    private List<Long> mCategoryIds;

    public SubscriptionType() {
    }

    /**
     * A type without "category_ids" covers no category.
     */
    public List<Long> getCategoryIds() {
        // Returns a new empty list rather than null, so a caller can loop without a null check;
        // adding to that empty list does not change this object.
        return mCategoryIds == null ? new ArrayList<Long>() : mCategoryIds;
    }
}
