/*
 * Stores one category id of a subscription type as its own row, pairing the id with a foreign
 * reference to the type; a type with several ids gets one row for each.
 */
package com.zaltafen.pmx_client.models.profile;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One category id of a subscription type.
 */
@DatabaseTable(tableName = CategoryId.DB_TABLE_NAME)
public class CategoryId {
    public static final String DB_TABLE_NAME = "category_ids";
    public static final String DB_COLUMN_INTERNAL_ID = "internal_id";
    public static final String DB_COLUMN_CATEGORY_ID = "category_id";
    public static final String DB_COLUMN_SUBSCRIPTION_TYPE_ID = "subscription_type_id";

    /**
     * generatedId lets the database number the rows, so the same category id can appear under
     * several types without a key clash.
     */
    @DatabaseField(columnName = DB_COLUMN_INTERNAL_ID, generatedId = true)
    private int mInternalId;
    @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID)
    public long mCategoryId;
    @DatabaseField(columnName = DB_COLUMN_SUBSCRIPTION_TYPE_ID, foreign = true)
    private SubscriptionType mSubscriptionType;

    public CategoryId() {
    }

    public CategoryId(long categoryId, SubscriptionType subscriptionType) {
        mCategoryId = categoryId;
        mSubscriptionType = subscriptionType;
    }
}
