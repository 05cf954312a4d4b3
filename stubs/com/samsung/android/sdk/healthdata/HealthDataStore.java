// Stand-in for Samsung Health SDK's HealthDataStore (not served here; Samsung Health is a device
// program absent on this host): connectService connects at once (onConnected posted to the main
// looper, like a service connection), and the store keeps the health records that a test adds
// with addRecord; HealthDataResolver reads them.
package com.samsung.android.sdk.healthdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HealthDataStore {
    private static final Map<String, List<Map<String, Object>>> records = new HashMap<>();

    private final Context context;
    private final ConnectionListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    public HealthDataStore(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void connectService() {
        handler.post(() -> {
            connected = true;
            listener.onConnected();
        });
    }

    public void disconnectService() {
        connected = false;
    }

    boolean isConnected() {
        return connected;
    }

    /** For tests and the start example only: stores one record (property name -> value) of a data type. */
    public static synchronized void addRecord(String dataType, Map<String, Object> values) {
        records.computeIfAbsent(dataType, k -> new ArrayList<>()).add(new HashMap<>(values));
    }

    /** For tests only: empties the records and the granted permissions. */
    public static synchronized void reset() {
        records.clear();
        HealthPermissionManager.clearGranted();
    }

    static synchronized List<Map<String, Object>> recordsOf(String dataType) {
        List<Map<String, Object>> list = records.get(dataType);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
