/*
 * Models the profile response: Gson fills the plain settings, the lists of categories,
 * subscription types, special interests and external links, the topic settings and the HAL links.
 * Only the id and the earliest publish date are columns of its table; the other fields have no
 * DatabaseField and are left out of the stored row. The list getters return what Gson read, which
 * is null when a key was absent, while getTopicSettings and the URL getters throw when their data
 * is missing.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.links.ProfileLinks;

import java.util.Date;
import java.util.List;

/**
 * The app's profile as the server sends it. Only one row is stored (id 0); the lists and
 * settings are persisted on their own.
 */
@DatabaseTable(tableName = Profile.DB_TABLE_NAME)
public class Profile {
    public static final String DB_TABLE_NAME = "profiles";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_EARLIEST_PUBLISH_DATE = "earliest_publish_date";

    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    private int mId;

    @SerializedName("earliest_publish_date")
    @DatabaseField(columnName = DB_COLUMN_EARLIEST_PUBLISH_DATE)
    public Date mEarliestPublishDate;

    /**
     * No DatabaseField, so this is kept only in memory after parsing and is not in the profiles
     * table.
     */
    @SerializedName("cdn_url")
    public String mCdnUrl;
    @SerializedName("online_search_enabled")
    public boolean mIsOnlineSearchEnabled;
    @SerializedName("use_categorized_subscriptions")
    public boolean mUseCategorizedSubscriptions;
    /**
     * "all" shows the icons of all widgets on the pages.
     */
    @SerializedName("widget_icon_show_mode")
    public String mWidgetIconShowMode;

    @SerializedName("categories")
    private List<Category> mCategories;
    @SerializedName("subscription_types")
    private List<SubscriptionType> mSubscriptionTypes;
    @SerializedName("special_interests")
    private List<SpecialInterest> mSpecialInterests;
    @SerializedName("external_links")
    private List<ExternalLink> mExternalLinks;
    @SerializedName("topic_settings")
    private TopicSettings mTopicSettings;

    @SerializedName("_links")
    private ProfileLinks mLinks;

    public Profile() {
    }

    /**
     * Null if the JSON had no "categories" key; unlike getTopicSettings, this getter does not
     * throw.
     */
    public List<Category> getCategoriesFromJson() {
        return mCategories;
    }

    public List<SubscriptionType> getSubscriptionTypesFromJson() {
        return mSubscriptionTypes;
    }

    public List<SpecialInterest> getSpecialInterestsFromJson() {
        return mSpecialInterests;
    }

    public List<ExternalLink> getExternalLinksFromJson() {
        return mExternalLinks;
    }

    /**
     * Throws rather than returning null, so callers must handle a profile sent without topic
     * settings.
     */
    public TopicSettings getTopicSettings() throws DataNotInJsonException {
        if (mTopicSettings == null)
            throw new DataNotInJsonException("topic_settings");
        return mTopicSettings;
    }

    /**
     * Each URL getter first checks that "_links" was present, passing its own link name so that
     * the exception names what was asked for, then takes the URL itself from ProfileLinks.
     */
    public String getIconUrl() throws LinkNotInJsonException {
        return getLinks("icon").getIconUrl();
    }

    public String getVouchersUrl() throws LinkNotInJsonException {
        return getLinks("vouchers").getVouchersUrl();
    }

    public String getGCMRegisterIdUrl() throws LinkNotInJsonException {
        return getLinks("push_tokens").getGCMRegisterIdUrl();
    }

    public String getSearchUrl() throws LinkNotInJsonException {
        return getLinks("search").getSearchUrl();
    }

    public String getPromotionUrl() throws LinkNotInJsonException {
        return getLinks("promotions").getPromotionUrl();
    }

    public String getCoversUrl() throws LinkNotInJsonException {
        return getLinks("editions").getCoversUrl();
    }

    /**
     * A profile without "_links" reports the link that was asked for as missing.
     */
    private ProfileLinks getLinks(String linkName) throws LinkNotInJsonException {
        if (mLinks == null)
            throw new LinkNotInJsonException(linkName);
        return mLinks;
    }
}
