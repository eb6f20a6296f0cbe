package com.zaltafen.pmx_client.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Key/value store that lives as long as the process, so screen state outlives the recreation of
 * an activity.
 */
public final class InstanceStateHelper {

    private static InstanceStateHelper sInstance;

    /**
     * Held in memory only: everything is lost when the process dies, unlike an activity's saved
     * Bundle.
     */
    private final Map<String, Object> mValues = new HashMap<>();

    private InstanceStateHelper() {
    }

    /**
     * Synchronized so that two threads calling it first cannot create two stores.
     */
    public static synchronized InstanceStateHelper getInstance() {
        if (sInstance == null) {
            sInstance = new InstanceStateHelper();
        }
        return sInstance;
    }

    public synchronized void putString(String key, String value) {
        // Strings and booleans share one key space, so storing a boolean replaces a string stored
        // under the same key.
        mValues.put(key, value);
    }

    /**
     * @return the stored text or null if none was stored under the key
     */
    public synchronized String getString(String key) {
        Object value = mValues.get(key);
        // Also null if a boolean was stored under the key.
        return value instanceof String ? (String) value : null;
    }

    public synchronized void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    /**
     * @return the stored flag or false if none was stored under the key
     */
    public synchronized boolean getBoolean(String key) {
        Object value = mValues.get(key);
        // Also false if a string was stored under the key.
        return value instanceof Boolean && (Boolean) value;
    }
}
