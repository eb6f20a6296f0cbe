/*
 * Each getter and setter opens the same private preferences file through the application instance
 * and reads or writes a single key. All writes go through apply, so the new value is visible in
 * memory at once and reaches disk asynchronously. A getter whose key was never written returns a
 * fixed default (false, null, 0 or one of the named constants), so a fresh install reads as "not
 * yet done" everywhere. The API urls are the only structured value; they are kept as a Gson JSON
 * string.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.google.gson.Gson;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.server.communication.tools.ApiUrls;

/**
 * The app's settings and remembered state, kept in SharedPreferences, one key per value.
 */
public final class PreferencesHelper {

    /**
     * Changing this name points every getter at a new, empty file, so all stored values would read
     * as their defaults.
     */
    private static final String PREFERENCES_NAME = "pmx_preferences";

    /**
     * These strings are the stored names; renaming one makes existing installs lose that value and
     * fall back to the getter's default.
     */
    private static final String KEY_API_URLS = "api_urls";
    private static final String KEY_CDN_URL = "cdn_url";
    private static final String KEY_ONLINE_SEARCH_ENABLED = "online_search_enabled";
    private static final String KEY_USE_CATEGORIZED_SUBSCRIPTIONS = "use_categorized_subscriptions";
    private static final String KEY_WIDGET_ICON_SHOW_MODE = "widget_icon_show_mode";
    private static final String KEY_APP_OPENED_BEFORE = "app_opened_before";
    private static final String KEY_OPENED_AFTER_TOPICS_MIGRATION = "opened_after_topics_migration";
    private static final String KEY_READER_OPENED_INITIAL = "reader_opened_initial";
    private static final String KEY_CURRENT_FILTER_MODE = "current_filter_mode";
    private static final String KEY_CURRENT_CATEGORY_SELECTION_ID = "current_category_selection_id";
    private static final String KEY_CATEGORY_LIST_VIEW_OPEN = "category_list_view_open";
    private static final String KEY_LAST_REVIEW_ASK_TIME = "last_review_ask_time";
    private static final String KEY_APP_REVIEWED = "app_reviewed";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_USER_LOGGED_IN = "user_logged_in";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_DOWNLOAD_ONLY_VIA_WIFI = "download_only_via_wifi";
    private static final String KEY_AMOUNT_OF_EDITIONS_TO_KEEP = "amount_of_editions_to_keep";
    private static final String KEY_READER_BACKGROUND_COLOR = "reader_background_color";
    private static final String KEY_HOTZONES_HIGHLIGHTED = "hotzones_highlighted";

    /** The profile's widget icon show mode that shows every icon (as WidgetIcon.SHOW_ICONS_ALL). */
    private static final String WIDGET_ICON_SHOW_MODE_ALL = "all";

    /**
     * Used while the user has not picked an amount in the settings dialog.
     */
    private static final int DEFAULT_AMOUNT_OF_EDITIONS_TO_KEEP = 10;
    /**
     * Opaque dark grey as an ARGB int, the same form setReaderBackgroundColor stores.
     */
    private static final int DEFAULT_READER_BACKGROUND_COLOR = Color.DKGRAY;

    private PreferencesHelper() {
    }

    /* Server settings from the profile */

    /**
     * @return the stored api urls or null if the profile was never loaded
     */
    public static ApiUrls getApiUrls() {
        // The null default separates "never stored" from a stored value, which the caller sees as
        // a null ApiUrls.
        String json = getPreferences().getString(KEY_API_URLS, null);
        // The stored JSON is mapped back by ApiUrls' field names, so it must have been written by
        // setApiUrls with the same class layout.
        return json == null ? null : new Gson().fromJson(json, ApiUrls.class);
    }

    public static void setApiUrls(ApiUrls apiUrls) {
        putString(KEY_API_URLS, new Gson().toJson(apiUrls));
    }

    public static void setCdnUrl(String cdnUrl) {
        putString(KEY_CDN_URL, cdnUrl);
    }

    public static void setOnlineSearchEnabled(boolean isEnabled) {
        putBoolean(KEY_ONLINE_SEARCH_ENABLED, isEnabled);
    }

    public static void setUseCategorizedSubscriptions(boolean useCategorizedSubscriptions) {
        putBoolean(KEY_USE_CATEGORIZED_SUBSCRIPTIONS, useCategorizedSubscriptions);
    }

    public static boolean shouldShowAllWidgetIcons() {
        // Calling equals on the constant makes a missing mode (null) read as false, as does any
        // stored mode other than exactly "all".
        return WIDGET_ICON_SHOW_MODE_ALL.equals(getPreferences().getString(KEY_WIDGET_ICON_SHOW_MODE, null));
    }

    public static void setWidgetIconShowMode(String widgetIconShowMode) {
        putString(KEY_WIDGET_ICON_SHOW_MODE, widgetIconShowMode);
    }

    /* First starts */

    public static boolean wasAppOpenedBefore() {
        // Defaults to false so the first launch after install reports that the app was not opened
        // before.
        return getPreferences().getBoolean(KEY_APP_OPENED_BEFORE, false);
    }

    public static void setAppWasOpenedBefore() {
        putBoolean(KEY_APP_OPENED_BEFORE, true);
    }

    public static boolean wasOpenedAfterTopicsMigration() {
        return getPreferences().getBoolean(KEY_OPENED_AFTER_TOPICS_MIGRATION, false);
    }

    public static void setWasOpenedAfterTopicsMigration() {
        putBoolean(KEY_OPENED_AFTER_TOPICS_MIGRATION, true);
    }

    /**
     * @return true once the reader was opened (and its help shown) for the first time
     */
    public static boolean isReaderOpenedInitial() {
        return getPreferences().getBoolean(KEY_READER_OPENED_INITIAL, false);
    }

    public static void setReaderOpenedInitial() {
        putBoolean(KEY_READER_OPENED_INITIAL, true);
    }

    /* Kiosk state */

    public static FilterMode getCurrentFilterMode() {
        // The enum is stored by its name: a missing key yields FilterMode.DEFAULT, and a stored
        // name that matches no constant makes valueOf throw IllegalArgumentException.
        return FilterMode.valueOf(getPreferences().getString(KEY_CURRENT_FILTER_MODE, FilterMode.DEFAULT.name()));
    }

    public static void setCurrentFilterMode(FilterMode filterMode) {
        // Storing name() pairs with the valueOf lookup in getCurrentFilterMode.
        putString(KEY_CURRENT_FILTER_MODE, filterMode.name());
    }

    /**
     * @return the id of the chosen category selection or 0 if none was chosen yet
     */
    public static long getCurrentCategorySelectionId() {
        return getPreferences().getLong(KEY_CURRENT_CATEGORY_SELECTION_ID, 0);
    }

    public static void setCurrentCategorySelectionId(long categorySelectionId) {
        // Written directly because the private helpers only cover strings and booleans.
        getPreferences().edit().putLong(KEY_CURRENT_CATEGORY_SELECTION_ID, categorySelectionId).apply();
    }

    public static boolean isCategoryListViewOpen() {
        return getPreferences().getBoolean(KEY_CATEGORY_LIST_VIEW_OPEN, false);
    }

    public static void setIsCategoryListViewOpen(boolean isOpen) {
        putBoolean(KEY_CATEGORY_LIST_VIEW_OPEN, isOpen);
    }

    /* App review */

    /**
     * @return the time in ms when the user was last asked for a review or 0 if never
     */
    public static long getLastReviewAskTime() {
        // A result of 0 means the user was never asked.
        return getPreferences().getLong(KEY_LAST_REVIEW_ASK_TIME, 0);
    }

    public static void setLastReviewAskTime(long timeInMillis) {
        getPreferences().edit().putLong(KEY_LAST_REVIEW_ASK_TIME, timeInMillis).apply();
    }

    public static boolean isAppReviewed() {
        return getPreferences().getBoolean(KEY_APP_REVIEWED, false);
    }

    public static void setAppReviewed() {
        putBoolean(KEY_APP_REVIEWED, true);
    }

    /* Device account and user */

    public static String getAuthToken() {
        // Null means no token has been stored yet.
        return getPreferences().getString(KEY_AUTH_TOKEN, null);
    }

    public static void setAuthToken(String authToken) {
        putString(KEY_AUTH_TOKEN, authToken);
    }

    public static boolean isUserLoggedIn() {
        return getPreferences().getBoolean(KEY_USER_LOGGED_IN, false);
    }

    public static void setUserIsLoggedIn(boolean isLoggedIn) {
        putBoolean(KEY_USER_LOGGED_IN, isLoggedIn);
    }

    /**
     * @return the email of the last signed in user or null
     */
    public static String getUserEmail() {
        return getPreferences().getString(KEY_USER_EMAIL, null);
    }

    public static void setUserEmail(String email) {
        putString(KEY_USER_EMAIL, email);
    }

    /* User settings (set in the settings dialog) */

    public static boolean isDownloadOnlyViaWifi() {
        // False by default, so downloads run on any network until the user restricts them.
        return getPreferences().getBoolean(KEY_DOWNLOAD_ONLY_VIA_WIFI, false);
    }

    public static void setDownloadOnlyViaWifi(boolean isOnlyViaWifi) {
        putBoolean(KEY_DOWNLOAD_ONLY_VIA_WIFI, isOnlyViaWifi);
    }

    public static int getAmountOfEditionsToKeep() {
        return getPreferences().getInt(KEY_AMOUNT_OF_EDITIONS_TO_KEEP, DEFAULT_AMOUNT_OF_EDITIONS_TO_KEEP);
    }

    public static void setAmountOfEditionsToKeep(int amount) {
        getPreferences().edit().putInt(KEY_AMOUNT_OF_EDITIONS_TO_KEEP, amount).apply();
    }

    /**
     * @return the ARGB colour drawn behind the reader pages
     */
    public static int getReaderBackgroundColor() {
        return getPreferences().getInt(KEY_READER_BACKGROUND_COLOR, DEFAULT_READER_BACKGROUND_COLOR);
    }

    public static void setReaderBackgroundColor(int color) {
        getPreferences().edit().putInt(KEY_READER_BACKGROUND_COLOR, color).apply();
    }

    public static boolean isHotzonesHighlightedEnabled() {
        // Defaults to true, so hot zones are highlighted until the user turns it off.
        return getPreferences().getBoolean(KEY_HOTZONES_HIGHLIGHTED, true);
    }

    public static void setHotzonesHighlightedEnabled(boolean isEnabled) {
        putBoolean(KEY_HOTZONES_HIGHLIGHTED, isEnabled);
    }

    private static void putString(String key, String value) {
        // apply queues the disk write and reports no failure; the change is still visible to the
        // next get on this file right away.
        getPreferences().edit().putString(key, value).apply();
    }

    private static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    private static SharedPreferences getPreferences() {
        // MODE_PRIVATE keeps the file to this app; the system hands back one shared
        // SharedPreferences object per name, so the helpers see each other's writes.
        return PMXApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
