/*
 * Maps one subscription of the user response onto a stored row keyed by the server's id. The type
 * and the store are kept as plain numbers rather than foreign objects, so reading a row loads no
 * subscription type.
 */
package com.zaltafen.pmx_client.models.user;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A subscription the user holds, of one subscription type, bought in the store given by its store
 * type.
 */
@DatabaseTable(tableName = Subscription.DB_TABLE_NAME)
public class Subscription {
    public static final String DB_TABLE_NAME = "subscriptions";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_SUBSCRIPTION_TYPE_ID = "subscription_type_id";
    public static final String DB_COLUMN_STORE_TYPE = "store_type";
    public static final String DB_COLUMN_VALID_TO = "valid_to";
    public static final String DB_COLUMN_CANCELLATION_URL = "cancellation_url";
    public static final String DB_COLUMN_IS_CANCELLED = "is_cancelled";

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;
    /**
     * Matches SubscriptionType.mId by value only; no foreign key enforces it.
     */
    @SerializedName("subscription_type_id")
    @DatabaseField(columnName = DB_COLUMN_SUBSCRIPTION_TYPE_ID)
    public long mSubscriptionTypeId;
    /**
     * A plain int code; nothing here maps it to a named store.
     */
    @SerializedName("store_type")
    @DatabaseField(columnName = DB_COLUMN_STORE_TYPE)
    public int mStoreType;
    @SerializedName("valid_to")
    @DatabaseField(columnName = DB_COLUMN_VALID_TO)
    public Date mTo;
    @SerializedName("cancellation_url")
    @DatabaseField(columnName = DB_COLUMN_CANCELLATION_URL)
    public String mCancellationUrl;
    /**
     * False when the JSON omits the key, since Gson leaves the primitive unset.
     */
    @SerializedName("is_cancelled")
    @DatabaseField(columnName = DB_COLUMN_IS_CANCELLED)
    public boolean mIsCancelled;

    public Subscription() {
    }
}
