// Stand-in for RudderStack's RudderOption (not served here): per-call external ids and
// integration switches, kept with the recorded call.
package com.rudderstack.android.sdk.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RudderOption {

    private final Map<String, String> externalIds = new LinkedHashMap<>();
    private final Map<String, Object> integrations = new LinkedHashMap<>();

    public RudderOption putExternalId(String type, String id) {
        externalIds.put(type, id);
        return this;
    }

    public RudderOption putIntegration(String integrationKey, boolean enabled) {
        integrations.put(integrationKey, enabled);
        return this;
    }

    /**
     * Returns a map from type to id, while RudderStack's getExternalIds gives a list of maps with
     * type and id entries.
     */
    public Map<String, String> getExternalIds() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(externalIds));
    }

    public Map<String, Object> getIntegrations() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(integrations));
    }
}
