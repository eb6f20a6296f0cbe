package com.zaltafen.pmx_client.models.promotion;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.enums.promotion.PromotionAction;

/**
 * A slide of the kiosk's promotion header. The target names the app feature it promotes
 * ("sharing", "vouchers", "login", "subscriptions") or is null.
 */
@DatabaseTable(tableName = PromotionElement.DB_TABLE_NAME)
public class PromotionElement {
    public static final String DB_TABLE_NAME = "promotion_elements";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_POSITION = "position";
    public static final String DB_COLUMN_ACTION = "action";
    public static final String DB_COLUMN_TARGET = "target";
    public static final String DB_COLUMN_GOTO_APPSTORE_TARGET = "goto_appstore_target";
    public static final String DB_COLUMN_IMAGE_URL = "image_url";

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;
    @SerializedName("position")
    @DatabaseField(columnName = DB_COLUMN_POSITION)
    public int mPosition;
    /**
     * The name of a {@link PromotionAction} in any case, e.g. "goto_appstore".
     */
    @SerializedName("action")
    @DatabaseField(columnName = DB_COLUMN_ACTION)
    private String mAction;
    @SerializedName("target")
    @DatabaseField(columnName = DB_COLUMN_TARGET)
    public String mTarget;
    @SerializedName("goto_appstore_target")
    @DatabaseField(columnName = DB_COLUMN_GOTO_APPSTORE_TARGET)
    private String mGoToAppStoreTarget;
    @SerializedName("image_url")
    @DatabaseField(columnName = DB_COLUMN_IMAGE_URL)
    public String mImageUrl;

    public PromotionElement() {
    }

    /**
     * @return the action, or null for an unknown one
     */
    public PromotionAction getAction() {
        // Case-insensitive match on the constant's name, so "GOTO_APPSTORE" and "goto_appstore"
        // give the same action. A null mAction matches nothing and gives null.
        for (PromotionAction action : PromotionAction.values()) {
            if (action.name().equalsIgnoreCase(mAction)) {
                return action;
            }
        }
        // Callers get null rather than an exception for an action this app version doesn't know.
        return null;
    }

    public String getGoToAppStoreTarget() {
        return mGoToAppStoreTarget;
    }
}
