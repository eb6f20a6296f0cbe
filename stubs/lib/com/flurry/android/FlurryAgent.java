// Stand-in for the Flurry Analytics SDK's com.flurry.android.FlurryAgent (not served by any registry):
// it only records the events it is given, in memory, so nothing leaves the device.
package com.flurry.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final List<Event> sEvents = Collections.synchronizedList(new ArrayList<Event>());

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null, false);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        logEvent(eventId, parameters, false);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Map<String, String> copy = parameters == null ? new HashMap<String, String>()
                : new HashMap<String, String>(parameters);
        sEvents.add(new Event(eventId, copy, timed, false));
    }

    public static void endTimedEvent(String eventId) {
        sEvents.add(new Event(eventId, new HashMap<String, String>(), true, true));
    }

    /**
     * @return a copy of every event recorded so far, oldest first
     */
    public static List<Event> getLoggedEvents() {
        // Flurry's FlurryAgent gives no way to read logged events back; only this stub keeps them.
        synchronized (sEvents) {
            return new ArrayList<Event>(sEvents);
        }
    }

    /**
     * One recorded call: a logged event, or the end of a timed one.
     */
    public static class Event {
        public final String mId;
        public final Map<String, String> mParameters;
        public final boolean mIsTimed;
        public final boolean mIsEnd;

        Event(String id, Map<String, String> parameters, boolean isTimed, boolean isEnd) {
            mId = id;
            mParameters = parameters;
            mIsTimed = isTimed;
            mIsEnd = isEnd;
        }
    }
}
