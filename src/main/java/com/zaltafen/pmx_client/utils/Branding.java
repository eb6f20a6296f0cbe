package com.zaltafen.pmx_client.utils;

import android.content.res.Resources;
import android.view.View;

import com.zaltafen.pmx_client.PMXApplication;

/**
 * Reads the branding of this build: the values in res/values/branding.xml, looked up by name.
 * Booleans are {@code <bool>} resources, texts and the app store are {@code <string>} resources.
 */
public final class Branding {

    /**
     * Names of entries in branding.xml. The name must match the resource name exactly, or the read
     * throws.
     */
    private static final String KEY_APP_STORE = "app_store";
    private static final String KEY_EXTERNAL_REGISTRATION_ENDPOINT_URL = "external_registration_endpoint_url";
    private static final String APP_STORE_GOOGLE = "google";
    private static final String APP_STORE_AMAZON = "amazon";

    private Branding() {
    }

    public static boolean getBoolean(String key) {
        return getResources().getBoolean(getResourceId(key, "bool"));
    }

    public static String getString(String key) {
        return getResources().getString(getResourceId(key, "string"));
    }

    /**
     * @return {@link View#VISIBLE} if the branding flag is on, {@link View#GONE} otherwise
     */
    public static int getVisibilityForBoolean(String key) {
        // GONE, not INVISIBLE, so a switched-off element takes no space in the layout.
        return getBoolean(key) ? View.VISIBLE : View.GONE;
    }

    public static boolean isGoogleAppStore() {
        // A store value that is neither "google" nor "amazon" makes both checks false.
        return APP_STORE_GOOGLE.equals(getString(KEY_APP_STORE));
    }

    public static boolean isAmazonAppStore() {
        return APP_STORE_AMAZON.equals(getString(KEY_APP_STORE));
    }

    public static String getExternalRegistrationEndpointUrl() {
        return getString(KEY_EXTERNAL_REGISTRATION_ENDPOINT_URL);
    }

    /**
     * @return the id of the branding value, or 0 if there is none, which makes the read throw
     * {@link Resources.NotFoundException}
     */
    private static int getResourceId(String key, String type) {
        PMXApplication application = PMXApplication.getInstance();
        // Looked up in the app's own package by name and type, so a string resource named like a
        // bool key gives 0.
        return application.getResources().getIdentifier(key, type, application.getPackageName());
    }

    private static Resources getResources() {
        return PMXApplication.getInstance().getResources();
    }
}
