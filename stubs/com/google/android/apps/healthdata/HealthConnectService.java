// Stand-in for the device's Health Connect service (the platform's "healthconnect" system service,
// run by the Health Connect provider, a program of the device that is absent here). install()
// publishes the service, so the real androidx.health.connect client finds Health Connect available;
// Shadow (a Robolectric shadow of android.health.connect.HealthConnectManager) answers the client's
// reads from a store of records that a test or a start step adds, with the platform's own record
// classes: the records of the type asked whose time (an interval record's start) lies in the range
// asked, start inclusive, end exclusive, from the data origins asked (all when none), in time order,
// a page at a time. PermissionRevoker stands in for the permission controller's revocation of the
// app's own permissions, applied at once, as if the app's process ended right after asking.
package com.google.android.apps.healthdata;

import android.app.Application;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.WeightRecord;
import android.health.connect.datatypes.units.Mass;
import android.os.OutcomeReceiver;
import android.os.Process;
import android.permission.PermissionControllerManager;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPermissionControllerManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public final class HealthConnectService {

    private static final List<Record> records = new ArrayList<>();

    private HealthConnectService() {
    }

    /** Publishes the "healthconnect" service; before the app first asks for it. */
    public static void install() {
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class,
                ReflectionHelpers.createDeepProxy(IHealthConnectService.class));
    }

    public static synchronized void addSteps(Instant start, Instant end, long count, String packageName) {
        records.add(new StepsRecord.Builder(metadata(packageName), start, end, count)
                .setStartZoneOffset(ZoneOffset.UTC).setEndZoneOffset(ZoneOffset.UTC).build());
    }

    public static synchronized void addWeight(Instant time, double kilograms, String packageName) {
        records.add(new WeightRecord.Builder(metadata(packageName), time, Mass.fromGrams(kilograms * 1000))
                .setZoneOffset(ZoneOffset.UTC).build());
    }

    public static synchronized void reset() {
        records.clear();
    }

    private static Metadata metadata(String packageName) {
        return new Metadata.Builder().setId(UUID.randomUUID().toString())
                .setDataOrigin(new DataOrigin.Builder().setPackageName(packageName).build()).build();
    }

    private static Instant timeOf(Record record) {
        return record instanceof IntervalRecord ? ((IntervalRecord) record).getStartTime() : ((InstantRecord) record).getTime();
    }

    private static boolean fromOrigins(Record record, Set<DataOrigin> origins) {
        String packageName = record.getMetadata().getDataOrigin().getPackageName();
        return origins.isEmpty() || origins.stream().anyMatch(origin -> packageName.equals(origin.getPackageName()));
    }

    /**
     * Only requests built with filters are read here; a request by record ids, which the platform
     * also serves, fails on the cast in Shadow. The filter must be a TimeInstantRangeFilter with
     * both ends set, though the platform also takes a LocalTimeRangeFilter or an open-ended range.
     * No read permission is checked, where the platform reports a security error to the callback
     * when the app lacks it.
     */
    private static synchronized <T extends Record> ReadRecordsResponse<T> read(ReadRecordsRequestUsingFilters<T> request) {
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) request.getTimeRangeFilter();
        List<T> matching = new ArrayList<>();
        for (Record record : records) {
            Instant time = timeOf(record);
            if (request.getRecordType().isInstance(record) && fromOrigins(record, request.getDataOrigins())
                    && (range == null || (!time.isBefore(range.getStartTime()) && time.isBefore(range.getEndTime())))) {
                matching.add(request.getRecordType().cast(record));
            }
        }
        Comparator<T> byTime = Comparator.comparing(HealthConnectService::timeOf);
        matching.sort(request.isAscending() ? byTime : byTime.reversed());
        // The page token is the position of the page's first record; -1: no further page.
        int from = (int) Math.max(0, request.getPageToken());
        int to = Math.min(matching.size(), from + request.getPageSize());
        return new ReadRecordsResponse<>(new ArrayList<>(matching.subList(Math.min(from, to), to)), to < matching.size() ? to : -1);
    }

    @Implements(value = HealthConnectManager.class, minSdk = 34)
    public static class Shadow {
        @Implementation
        protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
                OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
            ReadRecordsResponse<T> response = read((ReadRecordsRequestUsingFilters<T>) request);
            executor.execute(() -> callback.onResult(response));
        }
    }

    @Implements(value = PermissionControllerManager.class, minSdk = 33, isInAndroidSdk = false)
    public static class PermissionRevoker extends ShadowPermissionControllerManager {
        @Implementation
        protected void revokeSelfPermissionsOnKill(String packageName, List<String> permissions) {
            Application app = RuntimeEnvironment.getApplication();
            for (String permission : permissions) {
                app.getPackageManager().revokeRuntimePermission(packageName, permission, Process.myUserHandle());
            }
            Shadows.shadowOf(app).denyPermissions(permissions.toArray(new String[0]));
        }
    }
}
