// Stand-in for the analytics service (no SDK is wired in): records events in memory and logs them.
package com.weldaza.fma.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each event is kept as a map holding "event" -> name plus its properties, values as strings.
 */
public class Analytics {

    private static final String TAG = "Analytics";
    private static Analytics instance;

    private final List<Map<String, String>> events = new ArrayList<>();

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    /**
     * keysAndValues alternates key, value; a trailing key without a value is ignored.
     */
    public void trackEvent(String name, Object... keysAndValues) {
        Map<String, String> properties = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            properties.put(String.valueOf(keysAndValues[i]), String.valueOf(keysAndValues[i + 1]));
        }
        trackEventWithProperties(name, properties);
    }

    public synchronized void trackEventWithProperties(String name, Map<String, String> properties) {
        Map<String, String> event = new LinkedHashMap<>();
        event.put("event", name);
        if (properties != null) {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                event.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        events.add(event);
        Log.d(TAG, event.toString());
    }

    /**
     * The live list of recorded events, oldest first.
     */
    public List<Map<String, String>> getEvents() {
        return events;
    }
}
