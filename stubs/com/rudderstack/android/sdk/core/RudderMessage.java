// Stand-in for RudderStack's RudderMessage (not served here): one identify or track call as the
// RudderClient stand-in recorded it (type, event, user and anonymous ids, properties or traits,
// integrations and external ids of its option).
package com.rudderstack.android.sdk.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds no message id, timestamp or context, all of which RudderStack's RudderMessage carries.
 */
public final class RudderMessage {

    private final String type;
    private final String event;
    private final String userId;
    private final String anonymousId;
    private final Map<String, Object> properties;
    private final Map<String, Object> integrations;
    private final Map<String, String> externalIds;

    RudderMessage(String type, String event, String userId, String anonymousId,
                  Map<String, Object> properties, RudderOption option) {
        this.type = type;
        this.event = event;
        this.userId = userId;
        this.anonymousId = anonymousId;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        this.integrations = option == null ? Collections.<String, Object>emptyMap() : option.getIntegrations();
        this.externalIds = option == null ? Collections.<String, String>emptyMap() : option.getExternalIds();
    }

    public String getType() { return type; }

    /** The event name of a track call (null for identify). */
    public String getEventName() { return event; }

    public String getUserId() { return userId; }

    public String getAnonymousId() { return anonymousId; }

    /** Track: the event's properties. Identify: the user's traits after the call. */
    public Map<String, Object> getProperties() { return properties; }

    public Map<String, Object> getIntegrations() { return integrations; }

    public Map<String, String> getExternalIds() { return externalIds; }

    @Override
    public String toString() {
        return type + (event != null ? " " + event : "") + " user=" + userId + " " + properties;
    }
}
