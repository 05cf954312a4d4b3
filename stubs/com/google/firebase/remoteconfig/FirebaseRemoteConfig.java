// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (firebase-config is not served here):
// defaults, an in-process "server" template that only setServerValues (tests, start example) sets,
// fetch/activate/fetchAndActivate as real Tasks, and realtime listeners told of changed keys.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class FirebaseRemoteConfig {

    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig instance;

    /** The in-process "server" template; empty until setServerValues is called. */
    private Map<String, String> server = new HashMap<>();
    private final Map<String, String> defaults = new HashMap<>();
    /** Fetched but not yet activated values; null when there is nothing new to activate. */
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();
    private final List<ConfigUpdateListener> listeners = new ArrayList<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Publishes a new template on the in-process server (tests and the start example only).
     * If realtime listeners are registered, the new template is fetched at once (as the realtime
     * stream does) and the listeners are told which keys differ from the active values.
     */
    public static void setServerValues(Map<String, String> values) {
        FirebaseRemoteConfig config = getInstance();
        List<ConfigUpdateListener> toTell;
        Set<String> changed;
        synchronized (config) {
            config.server = new HashMap<>(values);
            if (config.listeners.isEmpty()) {
                return;
            }
            config.fetched = new HashMap<>(config.server);
            changed = changedKeys(config.active, config.fetched);
            toTell = new ArrayList<>(config.listeners);
        }
        if (changed.isEmpty()) {
            return;
        }
        for (ConfigUpdateListener listener : toTell) {
            listener.onUpdate(new ConfigUpdate(changed));
        }
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : defaultsMap.entrySet()) {
            Object value = entry.getValue();
            defaults.put(entry.getKey(),
                    value instanceof byte[] ? new String((byte[]) value) : String.valueOf(value));
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> fetch() {
        // Always copies the server template, with no minimum fetch interval; the library serves
        // cached values until its interval (12 hours by default) has passed.
        fetched = new HashMap<>(server);
        return Tasks.forResult(null);
    }

    /** True when fetched values were activated by this call, false when there was nothing new. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active = fetched;
        fetched = null;
        return Tasks.forResult(true);
    }

    /** Completes after a turn of the main looper, as a fetch over the network would not be done at once. */
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                fetch();
                result.setResult(activate().getResult());
            }
        });
        return result.getTask();
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? DEFAULT_VALUE_FOR_STRING : value;
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Set<String> keys = new HashSet<>(defaults.keySet());
        keys.addAll(active.keySet());
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (String key : keys) {
            final String value = getString(key);
            all.put(key, () -> value);
        }
        return all;
    }

    public synchronized void addOnConfigUpdateListener(ConfigUpdateListener listener) {
        listeners.add(listener);
    }

    /** Drops the instance, its server template, values and listeners (for tests). */
    public static synchronized void reset() {
        instance = null;
    }

    private static Set<String> changedKeys(Map<String, String> before, Map<String, String> after) {
        Set<String> keys = new HashSet<>(before.keySet());
        keys.addAll(after.keySet());
        Set<String> changed = new HashSet<>();
        for (String key : keys) {
            if (!Objects.equals(before.get(key), after.get(key))) {
                changed.add(key);
            }
        }
        return changed;
    }
}
