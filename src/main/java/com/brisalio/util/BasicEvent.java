/*
 * Stores an event's name, timing and parameter map as given, without copying the map. The instant
 * factory builds that map from alternating arguments.
 */
package com.brisalio.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain {@link TristanLogger.Event}: a name, its parameters and its timing.
 */
public class BasicEvent implements TristanLogger.Event {

    private final String name;
    private final TristanLogger.Timing timing;
    private final Map<String, String> parameters;

    public BasicEvent(String name, TristanLogger.Timing timing) {
        // An event without parameters shares the immutable empty map.
        this(name, timing, Collections.<String, String>emptyMap());
    }

    public BasicEvent(String name, TristanLogger.Timing timing, Map<String, String> parameters) {
        this.name = name;
        this.timing = timing;
        this.parameters = parameters;
    }

    /** An instant event whose parameters come as key, value, key, value... */
    public static BasicEvent instant(String name, Object... keyThenValue) {
        Map<String, String> params = new LinkedHashMap<>();
        // Pairs are read two at a time, so an odd last argument is dropped, and String.valueOf
        // turns a null into "null". For example, instant("play", "id", 12, "done", true) gives
        // {id=12, done=true} in that order. A repeated key keeps its first place but takes the
        // last value.
        for (int i = 0; i + 1 < keyThenValue.length; i += 2) {
            params.put(String.valueOf(keyThenValue[i]), String.valueOf(keyThenValue[i + 1]));
        }
        return new BasicEvent(name, TristanLogger.Timing.INSTANT, params);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public TristanLogger.Timing getTiming() {
        return timing;
    }
}
