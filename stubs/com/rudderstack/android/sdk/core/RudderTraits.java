// Stand-in for RudderStack's RudderTraits (not served here): user traits as key/value pairs.
package com.rudderstack.android.sdk.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class RudderTraits {

    private final Map<String, Object> map = new LinkedHashMap<>();

    public RudderTraits put(String key, Object value) {
        map.put(key, value);
        return this;
    }

    public Map<String, Object> getMap() {
        return new LinkedHashMap<>(map);
    }
}
