// Stand-in for Samsung Health SDK's HealthData (not served here): one read record's property values.
package com.samsung.android.sdk.healthdata;

import java.util.Map;

public class HealthData {
    private final Map<String, Object> values;

    HealthData(Map<String, Object> values) {
        this.values = values;
    }

    private Number number(String property) {
        Object value = values.get(property);
        if (value == null) return 0;
        if (value instanceof Number) return (Number) value;
        return Double.parseDouble(value.toString());
    }

    public float getFloat(String property) {
        return number(property).floatValue();
    }

    public long getLong(String property) {
        return number(property).longValue();
    }

    public int getInt(String property) {
        return number(property).intValue();
    }
}
