package com.zaltafen.server.communication;

import android.net.Uri;
import android.text.TextUtils;

import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.util.List;

/**
 * Knows the server's URLs. The base URL is the branding setting {@code server_base_url}, ending
 * with a slash; the profile is served at the base URL itself, and the device and user endpoints
 * lie below it. The URLs that the profile links to (covers, promotions, ...) are held in the
 * {@link ApiUrls} that the app restores from its preferences and replaces after each profile
 * update.
 */
public class ServerUrlHolder {

    private static final String BRANDING_KEY_SERVER_BASE_URL = "server_base_url";

    private static final String PATH_ACCOUNTS = "accounts";
    private static final String PATH_LOGIN = "users/login";
    private static final String PATH_REGISTER = "users/register";
    private static final String PATH_LOGOUT = "users/logout";
    private static final String PATH_EDITIONS = "editions";
    private static final String PATH_AMAZON_PURCHASES = "purchases/amazon";
    private static final String PATH_AMAZON_SUBSCRIPTIONS = "subscriptions/amazon";
    private static final String PATH_AMAZON_RESTORE = "purchases/amazon/restore";
    private static final String PATH_GOOGLE_PURCHASES = "purchases/google";
    private static final String PATH_GOOGLE_SUBSCRIPTIONS = "subscriptions/google";
    private static final String PATH_GOOGLE_RESTORE = "purchases/google/restore";
    private static final String PATH_SMS_PURCHASES = "purchases/sms";

    private static final String QUERY_PARAMETER_CATEGORIES = "categories";

    /**
     * Static for the whole process; KioskHost clears this field by its name between tests, so a
     * rename must be matched there.
     */
    private static ApiUrls sApiUrls;

    private ServerUrlHolder() {
    }

    public static boolean isApiUrlsSet() {
        return sApiUrls != null;
    }

    /**
     * @throws ApiNotInitializedException when there are no URLs yet (no profile was stored)
     */
    public static void setApiUrls(ApiUrls apiUrls) throws ApiNotInitializedException {
        // A null argument throws and leaves the URLs held before in place.
        if (apiUrls == null) {
            throw new ApiNotInitializedException("The API urls are not initialised yet");
        }
        sApiUrls = apiUrls;
    }

    public static String getBaseServerUrl() throws BaseServerUrlException {
        String baseServerUrl = Branding.getString(BRANDING_KEY_SERVER_BASE_URL);
        // Null and empty both count as unset. No check is made for the trailing slash the paths
        // rely on.
        if (TextUtils.isEmpty(baseServerUrl)) {
            throw new BaseServerUrlException("The branding setting " + BRANDING_KEY_SERVER_BASE_URL + " is empty");
        }
        return baseServerUrl;
    }

    /**
     * The covers of the given categories; no ids give the covers of all categories.
     */
    public static String getCoversUrl(List<Long> categoryIds) throws ApiNotInitializedException {
        // The profile holds this URL. An empty one fails just like URLs that were never set.
        String coversUrl = getProfileUrl(getApiUrls().mCoversUrl, "covers");
        // An empty list means all categories, so no query parameter is added.
        if (categoryIds.isEmpty()) {
            return coversUrl;
        }
        // The ids are joined by commas and the builder percent-encodes the value, e.g. ids 3 and 7
        // give categories=3%2C7.
        return Uri.parse(coversUrl).buildUpon()
                .appendQueryParameter(QUERY_PARAMETER_CATEGORIES, TextUtils.join(",", categoryIds))
                .build().toString();
    }

    public static String getPromotionUrl() throws ApiNotInitializedException {
        return getProfileUrl(getApiUrls().mPromotionUrl, "promotions");
    }

    public static String getAccountUrl() throws ApiNotInitializedException {
        return createServerUrl(PATH_ACCOUNTS);
    }

    public static String getLoginUrl() throws ApiNotInitializedException {
        return createServerUrl(PATH_LOGIN);
    }

    public static String getRegistrationUrl() throws ApiNotInitializedException {
        return createServerUrl(PATH_REGISTER);
    }

    public static String getLogoutUrl() throws ApiNotInitializedException {
        return createServerUrl(PATH_LOGOUT);
    }

    /**
     * The cover of one edition, as the covers list holds it.
     */
    public static String getCoverUrl(long editionId) throws ApiNotInitializedException {
        // For example, edition 101 gives the base URL followed by editions/101/cover.
        return createServerUrl(PATH_EDITIONS + "/" + editionId + "/cover");
    }

    public static String getAmazonCoverPurchasesUrl() throws ApiNotInitializedException {
        return createServerUrl(PATH_AMAZON_PURCHASES);
    }

    public static String getAmazonSubscriptionPurchasesUrl() throws ApiNotInitializedException {
        return createServerUrl(PATH_AMAZON_SUBSCRIPTIONS);
    }

    public static String getAmazonRestoreUrl() throws ApiNotInitializedException {
        return createServerUrl(PATH_AMAZON_RESTORE);
    }

    public static String getGoogleCoverPurchasesUrl() throws ApiNotInitializedException {
        return createServerUrl(PATH_GOOGLE_PURCHASES);
    }

    public static String getGoogleSubscriptionPurchasesUrl() throws ApiNotInitializedException {
        return createServerUrl(PATH_GOOGLE_SUBSCRIPTIONS);
    }

    public static String getGoogleRestoreUrl() throws ApiNotInitializedException {
        return createServerUrl(PATH_GOOGLE_RESTORE);
    }

    public static String getSMSPurchasesUrl() throws ApiNotInitializedException {
        return createServerUrl(PATH_SMS_PURCHASES);
    }

    private static ApiUrls getApiUrls() throws ApiNotInitializedException {
        if (sApiUrls == null) {
            throw new ApiNotInitializedException("The API urls are not initialised yet");
        }
        return sApiUrls;
    }

    private static String getProfileUrl(String url, String name) throws ApiNotInitializedException {
        // A profile without this URL is reported with the same exception as missing URLs, so
        // callers handle both cases alike.
        if (TextUtils.isEmpty(url)) {
            throw new ApiNotInitializedException("The profile holds no " + name + " url");
        }
        return url;
    }

    /**
     * A missing base URL means the API cannot be used, so it is reported as not initialised.
     */
    private static String createServerUrl(String path) throws ApiNotInitializedException {
        try {
            return getBaseServerUrl() + path;
        } catch (BaseServerUrlException e) {
            // Only the message is kept; the cause is not chained.
            throw new ApiNotInitializedException(e.getMessage());
        }
    }
}
