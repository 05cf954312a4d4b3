// Stand-in for Samsung Health SDK's HealthDataStore (not served here; Samsung Health is a device
// program absent on this host): connectService connects at once (onConnected posted to the main
// looper, like a service connection), and the store keeps the health records that a test adds
// with addRecord; HealthDataResolver reads them. A test may call setConnectionError so that
// connectService reports onConnectionFailed with that HealthConnectionErrorResult instead.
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
    private static HealthConnectionErrorResult connectionError;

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
        final HealthConnectionErrorResult error = connectionError;
        handler.post(() -> {
            if (error != null) {
                connected = false;
                listener.onConnectionFailed(error);
                return;
            }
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

    /** For tests only: later connectService calls fail with this error (as when Samsung Health is missing). */
    public static synchronized void setConnectionError(int errorCode, boolean hasResolution) {
        connectionError = new HealthConnectionErrorResult(errorCode, hasResolution);
    }

    /** For tests only: empties the records and the granted permissions, and clears the connection error. */
    public static synchronized void reset() {
        connectionError = null;
        records.clear();
        HealthPermissionManager.clearGranted();
    }

    static synchronized List<Map<String, Object>> recordsOf(String dataType) {
        List<Map<String, Object>> list = records.get(dataType);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
