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
    private String anonymousId;
    private String userId;
    private final Map<String, Object> traits = new LinkedHashMap<>();
    private final Map<String, String> externalIds = new LinkedHashMap<>();
    private final List<RudderMessage> messages = new ArrayList<>();

    private RudderClient(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        anonymousId = prefs.getString(KEY_ANONYMOUS_ID, null);
        if (anonymousId == null) newAnonymousId();
    }

    /** The application's client, made on first use. */
    public static synchronized RudderClient with(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new RudderClient(app);
        }
        return instance;
    }

    public String getAnonymousId() {
        return anonymousId;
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
        // Has no RudderStack counterpart: the real client sends calls to its data plane and cannot
        // list them.
        return Collections.unmodifiableList(new ArrayList<>(messages));
    }

    private void newAnonymousId() {
        anonymousId = UUID.randomUUID().toString();
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ANONYMOUS_ID, anonymousId).apply();
    }
}
