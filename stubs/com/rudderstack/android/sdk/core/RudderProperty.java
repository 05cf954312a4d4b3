// Stand-in for RudderStack's RudderProperty (not served here): event properties as key/value pairs.
package com.rudderstack.android.sdk.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class RudderProperty {

    private final Map<String, Object> map = new LinkedHashMap<>();

    public void put(String key, Object value) {
        map.put(key, value);
    }

    public Map<String, Object> getMap() {
        return new LinkedHashMap<>(map);
    }
}
