/*
 * Sends the app's analytics events to FlurryAgent. Each method builds a fresh map of string
 * parameters, starting from createCoverParams or createEditionParams where a cover or edition is
 * involved, adds event-specific values such as a widget id or source, and logs the event under a
 * fixed or caller-given name. Events are timed in two cases: logOpenReaderEvent always starts one,
 * and logReaderEvent with an Edition starts one only for names in TIMED_READER_EVENTS. A timed
 * event runs until endTimedEvent gets the same name. All fields are constants, so there is no
 * mutable shared state.
 */
package com.zaltafen.pmx_client.utils;

import com.flurry.android.FlurryAgent;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Logs the app's analytics events to Flurry, with the edition, cover, widget or source they concern
 * as parameters.
 */
public final class FlurryHelper {

    /**
     * Event names are sent exactly as written here, so a timed event can only be ended with this
     * same string.
     */
    private static final String EVENT_OPEN_READER = "edition_open_reader";
    private static final String EVENT_TAP_TOPIC = "kiosk_tap_topic";
    private static final String EVENT_TAP_SHOP_BUTTON = "reader_tap_shop_button";
    private static final String EVENT_OPEN_TEXT = "reader_open_text";
    private static final String EVENT_OPEN_IMAGE = "reader_open_image";
    private static final String EVENT_OPEN_WIDGET = "reader_open_widget";

    /** Reader events that last until {@link #endTimedEvent(String)} is called with their name. */
    private static final Set<String> TIMED_READER_EVENTS = new HashSet<>(Arrays.asList("reader_show_page"));

    /**
     * Parameter keys; every value is sent as text, so numeric ids go through String.valueOf first.
     */
    private static final String PARAM_SOURCE = "source";
    private static final String PARAM_EDITION_ID = "edition_id";
    private static final String PARAM_EDITION_NAME = "edition_name";
    private static final String PARAM_COVER_TITLE = "cover_title";
    private static final String PARAM_TOPIC_ID = "topic_id";
    private static final String PARAM_SHOP_ID = "shop_id";
    private static final String PARAM_WIDGET_ID = "widget_id";
    private static final String PARAM_WIDGET_TYPE = "widget_type";

    private FlurryHelper() {
    }

    public static void logEvent(String event) {
        FlurryAgent.logEvent(event);
    }

    /**
     * @param source where the user started the action, e.g. "kiosk" or "reader"
     */
    public static void logEvent(String event, String source) {
        // A new map per call keeps the parameters of one event out of every other event.
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_SOURCE, source);
        FlurryAgent.logEvent(event, params);
    }

    public static void logEvent(String event, Map<String, String> params) {
        FlurryAgent.logEvent(event, params);
    }

    public static void endTimedEvent(String event) {
        FlurryAgent.endTimedEvent(event);
    }

    public static void logTopicTappedEvent(long topicId) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_TOPIC_ID, String.valueOf(topicId));
        FlurryAgent.logEvent(EVENT_TAP_TOPIC, params);
    }

    /**
     * Starts the timed event of reading the cover's edition, ended by
     * {@code endTimedEvent("edition_open_reader")}.
     */
    public static void logOpenReaderEvent(Cover cover) {
        // The third argument true makes the event timed.
        FlurryAgent.logEvent(EVENT_OPEN_READER, createCoverParams(cover), true);
    }

    /**
     * @param cover may be null, e.g. when the reader closes before its cover was loaded
     */
    public static void logReaderEvent(String event, Cover cover) {
        // With a null cover the map is empty, so the event is logged without parameters.
        FlurryAgent.logEvent(event, createCoverParams(cover));
    }

    public static void logReaderEvent(String event, Cover cover, String source) {
        Map<String, String> params = createCoverParams(cover);
        // The source is added after the cover values; with a null cover it is the only parameter.
        params.put(PARAM_SOURCE, source);
        FlurryAgent.logEvent(event, params);
    }

    public static void logReaderEvent(String event, Edition edition) {
        // The timed flag depends on the name: "reader_show_page" starts a timed event, while any
        // other name logs a plain one.
        FlurryAgent.logEvent(event, createEditionParams(edition), TIMED_READER_EVENTS.contains(event));
    }

    public static void logShopButtonTappedEvent(long shopId) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_SHOP_ID, String.valueOf(shopId));
        FlurryAgent.logEvent(EVENT_TAP_SHOP_BUTTON, params);
    }

    public static void logOpenTextEvent(Edition edition, long widgetId) {
        // The edition must not be null here, since createEditionParams reads its fields without a
        // check.
        Map<String, String> params = createEditionParams(edition);
        params.put(PARAM_WIDGET_ID, String.valueOf(widgetId));
        FlurryAgent.logEvent(EVENT_OPEN_TEXT, params);
    }

    public static void logOpenImageEvent(String source, Edition edition, long widgetId) {
        Map<String, String> params = createEditionParams(edition);
        params.put(PARAM_WIDGET_ID, String.valueOf(widgetId));
        params.put(PARAM_SOURCE, source);
        FlurryAgent.logEvent(EVENT_OPEN_IMAGE, params);
    }

    public static void logWidgetEvent(Edition edition, Widget widget) {
        Map<String, String> params = createEditionParams(edition);
        params.put(PARAM_WIDGET_ID, String.valueOf(widget.mId));
        // The widget type is turned into text with String.valueOf.
        params.put(PARAM_WIDGET_TYPE, String.valueOf(widget.getType()));
        FlurryAgent.logEvent(EVENT_OPEN_WIDGET, params);
    }

    private static Map<String, String> createCoverParams(Cover cover) {
        Map<String, String> params = new HashMap<>();
        // Only cover parameters tolerate null; edition parameters do not.
        if (cover != null) {
            params.put(PARAM_EDITION_ID, String.valueOf(cover.mEditionId));
            params.put(PARAM_COVER_TITLE, cover.mTitle);
        }
        return params;
    }

    private static Map<String, String> createEditionParams(Edition edition) {
        Map<String, String> params = new HashMap<>();
        // The id is sent as decimal text, e.g. an id of 42 becomes "42".
        params.put(PARAM_EDITION_ID, String.valueOf(edition.mId));
        params.put(PARAM_EDITION_NAME, edition.mName);
        return params;
    }
}
