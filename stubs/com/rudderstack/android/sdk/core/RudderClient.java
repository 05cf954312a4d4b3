// Stand-in for RudderStack's RudderClient (not served here; its data plane is out of reach): an
// anonymous id made once and kept in SharedPreferences, identity (user id, traits, external ids)
// and every identify/track call kept in memory as RudderMessages readable by tests.
package com.rudderstack.android.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RudderClient {

    private static final String PREFS = "rl_prefs";
    private static final String KEY_ANONYMOUS_ID = "rl_anonymous_id";

    private static RudderClient instance;

    private final Context context;
    private final String writeKey;
    private final RudderConfig config;
    private String anonymousId;
    private String userId;
    private final Map<String, Object> traits = new LinkedHashMap<>();
    private final Map<String, String> externalIds = new LinkedHashMap<>();
    private final List<RudderMessage> messages = new ArrayList<>();

    private RudderClient(Context context, String writeKey, RudderConfig config) {
        this.context = context;
        this.writeKey = writeKey;
        this.config = config;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        anonymousId = prefs.getString(KEY_ANONYMOUS_ID, null);
        if (anonymousId == null) newAnonymousId();
    }

    public static RudderClient getInstance(Context context, String writeKey) {
        return getInstance(context, writeKey, new RudderConfig());
    }

    /** The first call for an application makes the client; later calls return it. */
    public static synchronized RudderClient getInstance(Context context, String writeKey, RudderConfig config) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new RudderClient(app, writeKey, config == null ? new RudderConfig() : config);
        }
        return instance;
    }

    /** The application's client, made (without a write key) on first use. */
    public static RudderClient with(Context context) {
        return getInstance(context, null, null);
    }

    public String getAnonymousId() {
        return anonymousId;
    }

    public String getWriteKey() {
        return writeKey;
    }

    public RudderConfig getConfig() {
        return config;
    }

    /** Identify without a user id: keeps the current user, adds traits and external ids. */
    public void identify(RudderTraits rudderTraits, RudderOption option) {
        identify(userId, rudderTraits, option);
    }

    public void identify(String userId, RudderTraits rudderTraits, RudderOption option) {
        if (userId != null && !userId.equals(this.userId)) {
            // Another user: the previous user's traits and external ids are not carried over.
            if (this.userId != null) {
                traits.clear();
                externalIds.clear();
            }
            this.userId = userId;
        }
        if (rudderTraits != null) traits.putAll(rudderTraits.getMap());
        if (option != null) externalIds.putAll(option.getExternalIds());
        messages.add(new RudderMessage("identify", null, this.userId, anonymousId,
                new LinkedHashMap<>(traits), option));
    }

    public void track(String event) {
        track(event, null, null);
    }

    public void track(String event, RudderProperty property) {
        track(event, property, null);
    }

    public void track(String event, RudderProperty property, RudderOption option) {
        if (event == null || event.isEmpty()) return;
        messages.add(new RudderMessage("track", event, userId, anonymousId,
                property == null ? Collections.<String, Object>emptyMap() : property.getMap(), option));
    }

    /** Drops user id, traits and external ids; makes a new anonymous id only when asked. */
    public void reset(boolean clearAnonymousId) {
        userId = null;
        traits.clear();
        externalIds.clear();
        if (clearAnonymousId) newAnonymousId();
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, Object> getTraits() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(traits));
    }

    public Map<String, String> getExternalIds() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(externalIds));
    }

    /** Every identify and track call made so far, oldest first. */
    public List<RudderMessage> getMessages() {
        return Collections.unmodifiableList(new ArrayList<>(messages));
    }

    private void newAnonymousId() {
        anonymousId = UUID.randomUUID().toString();
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ANONYMOUS_ID, anonymousId).apply();
    }
}
