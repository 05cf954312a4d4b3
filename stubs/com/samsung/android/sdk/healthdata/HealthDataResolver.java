// Stand-in for Samsung Health SDK's HealthDataResolver (not served here): reads the records kept in
// HealthDataStore by data type, keeping the requested properties and the records whose local time
// (start time property + time offset property) lies in [start, end). Needs a connected store and
// the READ permission of the data type (SecurityException otherwise).
package com.samsung.android.sdk.healthdata;

import android.os.Handler;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HealthDataResolver {
    private final HealthDataStore store;
    private final Handler handler;

    public HealthDataResolver(HealthDataStore store, Handler handler) {
        this.store = store;
        this.handler = handler;
    }

    public static class ReadRequest {
        private final String dataType;
        private final String[] properties;
        private final String startTimeProperty;
        private final String timeOffsetProperty;
        private final long startTime;
        private final long endTime;

        private ReadRequest(Builder b) {
            dataType = b.dataType;
            properties = b.properties;
            startTimeProperty = b.startTimeProperty;
            timeOffsetProperty = b.timeOffsetProperty;
            startTime = b.startTime;
            endTime = b.endTime;
        }

        public static class Builder {
            private String dataType;
            private String[] properties;
            private String startTimeProperty;
            private String timeOffsetProperty;
            private long startTime;
            private long endTime;

            public Builder setDataType(String type) {
                dataType = type;
                return this;
            }

            public Builder setProperties(String[] properties) {
                this.properties = properties;
                return this;
            }

            public Builder setLocalTimeRange(String startTimeProperty, String timeOffsetProperty,
                                             long startTime, long endTime) {
                this.startTimeProperty = startTimeProperty;
                this.timeOffsetProperty = timeOffsetProperty;
                this.startTime = startTime;
                this.endTime = endTime;
                return this;
            }

            public ReadRequest build() {
                if (dataType == null) {
                    throw new IllegalArgumentException("data type is not set");
                }
                return new ReadRequest(this);
            }
        }
    }

    public static class ReadResult implements Iterable<HealthData>, Closeable {
        private final List<HealthData> data;

        ReadResult(List<HealthData> data) {
            this.data = data;
        }

        @Override
        public Iterator<HealthData> iterator() {
            return data.iterator();
        }

        @Override
        public void close() {
            data.clear();
        }
    }

    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        if (store == null || !store.isConnected()) {
            throw new IllegalStateException("HealthDataStore is not connected");
        }
        HealthPermissionManager.PermissionKey key = new HealthPermissionManager.PermissionKey(
                request.dataType, HealthPermissionManager.PermissionType.READ);
        if (!HealthPermissionManager.isGranted(key)) {
            throw new SecurityException("No READ permission for " + request.dataType);
        }
        List<HealthData> out = new ArrayList<>();
        // Records are taken from the in-memory lists that HealthDataStore.addRecord fills, and the
        // filtering below is done right here before the holder is returned. The real resolver
        // instead reads from the Samsung Health app's data service.
        for (Map<String, Object> record : HealthDataStore.recordsOf(request.dataType)) {
            if (request.startTimeProperty != null) {
                Object start = record.get(request.startTimeProperty);
                if (!(start instanceof Number)) continue;
                Object offset = request.timeOffsetProperty == null ? null : record.get(request.timeOffsetProperty);
                long local = ((Number) start).longValue() + (offset instanceof Number ? ((Number) offset).longValue() : 0L);
                if (local < request.startTime || local >= request.endTime) continue;
            }
            Map<String, Object> values;
            if (request.properties == null) {
                values = record;
            } else {
                values = new HashMap<>();
                for (String p : request.properties) {
                    if (record.containsKey(p)) values.put(p, record.get(p));
                }
            }
            out.add(new HealthData(values));
        }
        return new HealthResultHolder<>(new ReadResult(out), handler);
    }
}
