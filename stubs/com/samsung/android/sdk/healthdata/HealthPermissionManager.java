// Stand-in for Samsung Health SDK's HealthPermissionManager (not served here): a granted set that
// requestPermissions fills (the requested keys are granted, as by a user accepting Samsung Health's
// permission screen, and each request is recorded; a test may have the user refuse the next one)
// and isPermissionAcquired reads.
package com.samsung.android.sdk.healthdata;

import android.app.Activity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class HealthPermissionManager {
    private static final Set<PermissionKey> granted = new HashSet<>();
    private static final List<Set<PermissionKey>> requests = new ArrayList<>();
    private static boolean refuseNext;

    private final HealthDataStore store;

    public enum PermissionType {
        READ,
        WRITE
    }

    public static class PermissionKey {
        private final String dataType;
        private final PermissionType permissionType;

        public PermissionKey(String dataType, PermissionType permissionType) {
            this.dataType = dataType;
            this.permissionType = permissionType;
        }

        public String getDataType() {
            return dataType;
        }

        public PermissionType getPermissionType() {
            return permissionType;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PermissionKey)) return false;
            PermissionKey other = (PermissionKey) o;
            return Objects.equals(dataType, other.dataType) && permissionType == other.permissionType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataType, permissionType);
        }

        @Override
        public String toString() {
            return dataType + ":" + permissionType;
        }
    }

    public static class PermissionResult {
        private final Map<PermissionKey, Boolean> resultMap;

        PermissionResult(Map<PermissionKey, Boolean> resultMap) {
            this.resultMap = resultMap;
        }

        public Map<PermissionKey, Boolean> getResultMap() {
            return resultMap;
        }
    }

    public HealthPermissionManager(HealthDataStore store) {
        this.store = store;
    }

    public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys) {
        Map<PermissionKey, Boolean> map = new HashMap<>();
        synchronized (HealthPermissionManager.class) {
            for (PermissionKey key : keys) {
                map.put(key, granted.contains(key));
            }
        }
        return map;
    }

    /**
     * Grants the keys at once, unless refuseNextRequest was called, and ignores the activity, so
     * no screen is shown, unlike the SDK, which shows Samsung Health's permission screen and
     * reports the user's choice later.
     */
    public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys, Activity activity) {
        synchronized (HealthPermissionManager.class) {
            requests.add(new HashSet<>(keys));
            if (!refuseNext) granted.addAll(keys);
            refuseNext = false;
        }
        return new HealthResultHolder<>(new PermissionResult(isPermissionAcquired(keys)), null);
    }

    /** For tests: every key set requestPermissions was called with, in order. */
    public static synchronized List<Set<PermissionKey>> getRequests() {
        return new ArrayList<>(requests);
    }

    /** For tests: the user refuses the next permission screen. */
    public static synchronized void refuseNextRequest() {
        refuseNext = true;
    }

    static synchronized boolean isGranted(PermissionKey key) {
        return granted.contains(key);
    }

    static synchronized void clearGranted() {
        granted.clear();
        requests.clear();
        refuseNext = false;
    }
}
