package com.zaltafen.pmx_client.models.profile;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.interfaces.JsonHalCompatible;
import com.zaltafen.pmx_client.models.hal.links.JsonHalLink;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.File;
import java.util.Date;
import java.util.Map;

/**
 * The kiosk entry of an edition, keyed by the edition id. The image and edition request URLs come
 * from its HAL links; new flag, edition JSON URL and last-opened date are local state.
 */
@DatabaseTable(tableName = Cover.DB_TABLE_NAME)
public class Cover implements JsonHalCompatible {
    public static final String DB_TABLE_NAME = "covers";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_DESCRIPTION = "description";
    public static final String DB_COLUMN_PUBLISHED_AT = "published_at";
    public static final String DB_COLUMN_PRICE = "price";
    public static final String DB_COLUMN_CURRENCY = "currency";
    public static final String DB_COLUMN_IS_PURCHASED = "is_purchased";
    public static final String DB_COLUMN_IS_SINGLE_PURCHASE_REQUIRED = "is_single_purchase_required";
    public static final String DB_COLUMN_GOOGLE_PRODUCT_ID = "google_product_id";
    public static final String DB_COLUMN_AMAZON_PRODUCT_ID = "amazon_product_id";
    public static final String DB_COLUMN_SHOP_ID = "shop_id";
    public static final String DB_COLUMN_IMAGE_URL = "image_url";
    public static final String DB_COLUMN_EDITION_REQUEST_URL = "edition_request_url";
    public static final String DB_COLUMN_EDITION_JSON_URL = "edition_json_url";
    public static final String DB_COLUMN_IS_NEW = "is_new";
    public static final String DB_COLUMN_LAST_OPENED_DATE = "last_opened_date";
    /**
     * Cover images are kept in this folder of the editions folder, under the file name of their
     * URL.
     */
    public static final String THUMBNAILS_FOLDER = "thumbnails";
    private static final String LOG_TAG = Cover.class.getSimpleName();

    /**
     * The edition id is the primary key, so there is one row per edition.
     */
    @SerializedName("edition_id")
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID, id = true)
    public long mEditionId;
    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;
    @SerializedName("description")
    @DatabaseField(columnName = DB_COLUMN_DESCRIPTION)
    public String mDescription;
    @SerializedName("published_at")
    @DatabaseField(columnName = DB_COLUMN_PUBLISHED_AT)
    public Date mPublishedAt;
    @SerializedName("price")
    @DatabaseField(columnName = DB_COLUMN_PRICE)
    public float mPrice;
    @SerializedName("currency")
    @DatabaseField(columnName = DB_COLUMN_CURRENCY)
    public String mCurrency;
    @SerializedName("is_purchased")
    @DatabaseField(columnName = DB_COLUMN_IS_PURCHASED)
    public boolean mIsPurchased;
    @SerializedName("is_single_purchase_required")
    @DatabaseField(columnName = DB_COLUMN_IS_SINGLE_PURCHASE_REQUIRED)
    public boolean mIsSinglePurchaseRequired;
    @SerializedName("google_product_id")
    @DatabaseField(columnName = DB_COLUMN_GOOGLE_PRODUCT_ID)
    public String mGoogleProductId;
    @SerializedName("amazon_product_id")
    @DatabaseField(columnName = DB_COLUMN_AMAZON_PRODUCT_ID)
    public String mAmazonProductId;

    /**
     * Optional; the shop row itself is stored apart, keyed by its own id.
     */
    @SerializedName("shop")
    @DatabaseField(columnName = DB_COLUMN_SHOP_ID, foreign = true, foreignAutoRefresh = true)
    private Shop mShop;

    /**
     * Not in the JSON. It is filled from "_links" by initUrlsFromJsonHalLinks, which has to run
     * after parsing, or this stays null.
     */
    @DatabaseField(columnName = DB_COLUMN_IMAGE_URL)
    public String mImageUrl;
    @DatabaseField(columnName = DB_COLUMN_EDITION_REQUEST_URL)
    public String mEditionRequestUrl;
    @DatabaseField(columnName = DB_COLUMN_EDITION_JSON_URL)
    public String mEditionJsonUrl;
    /**
     * Kept on the device only (transient: left out of the JSON that opens the reader), so the
     * reader's write of the opened cover doesn't bring back the NEW label that the kiosk cleared.
     */
    @DatabaseField(columnName = DB_COLUMN_IS_NEW)
    public transient boolean mIsNew;
    @DatabaseField(columnName = DB_COLUMN_LAST_OPENED_DATE)
    public Date mLastOpenedDate;

    /**
     * Not a database column, so it is false after a load until updateDownloadStatus runs.
     */
    private boolean mIsDownloaded;

    /**
     * "image": the cover image; "edition": the edition request, whose answer names the edition
     * JSON.
     */
    @SerializedName("_links")
    private Map<String, JsonHalLink> mLinks;

    public Cover() {
    }

    /**
     * Does nothing if _links was absent; a missing link keeps the previous value of its field.
     */
    @Override
    public void initUrlsFromJsonHalLinks() {
        // Without this early return, every link would throw and log a warning, though the URLs
        // would still keep their values.
        if (mLinks == null) return;

        // Each link is tried on its own, so a missing image link doesn't stop the edition request
        // URL from being set.
        trySetImageUrl();

        trySetEditionRequestUrl();
    }

    private void trySetImageUrl() {
        try {
            mImageUrl = JsonHalLink.getUrl(mLinks, "image");
        } catch (LinkNotInJsonException e) {
            // Only logs. mImageUrl keeps whatever it held before.
            Log.w(LOG_TAG, ":: trySetImageUrl ::" + e.getMessage());
        }
    }

    private void trySetEditionRequestUrl() {
        try {
            mEditionRequestUrl = JsonHalLink.getUrl(mLinks, "edition");
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetEditionRequestUrl ::" + e.getMessage());
        }
    }

    /**
     * Throws when the cover JSON had no "shop", or when the stored row has no shop id.
     */
    public Shop getShop() throws DataNotInJsonException {
        if (mShop == null)
            throw new DataNotInJsonException("shop");
        return mShop;
    }

    /**
     * Local path of the cover image: the thumbnails folder plus the last path segment of the
     * image URL.
     */
    public String getImagePath() throws FileNameExtractionException {
        // The query is not part of the last segment. For example, ".../img/cover_7.png?v=2" gives
        // "cover_7.png". A URL with no path gives null and throws.
        String fileName = TextUtils.isEmpty(mImageUrl) ? null : Uri.parse(mImageUrl).getLastPathSegment();
        if (TextUtils.isEmpty(fileName))
            throw new FileNameExtractionException("No file name in the image url of cover " + mEditionId + ": " + mImageUrl);
        // Example: the editions folder, then "/thumbnails/cover_7.png". Two covers whose URLs end
        // in the same segment share one file.
        return FileHelper.getEditionsFolderPath() + File.separator + THUMBNAILS_FOLDER + File.separator + fileName;
    }

    /**
     * An edition counts as downloaded while its folder exists, even if files are still missing.
     */
    public void updateDownloadStatus() {
        // Checks the file system on each call; isDownloaded only returns the result of the last
        // call.
        mIsDownloaded = FileHelper.isExisting(FileHelper.getPathToEdition(mEditionId));
    }

    public boolean isDownloaded() {
        return mIsDownloaded;
    }
}
