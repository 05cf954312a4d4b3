// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (not served here; it reports to Google's servers):
// keeps the recorded exceptions in memory for tests to read.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private final List<Throwable> recordedExceptions = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void recordException(Throwable throwable) {
        // A null throwable is stored here, while the library ignores it and logs a warning.
        recordedExceptions.add(throwable);
    }

    // ---- read by tests ----

    public synchronized List<Throwable> getRecordedExceptions() {
        return Collections.unmodifiableList(new ArrayList<>(recordedExceptions));
    }

    /** Drops the instance and all it kept (for tests). */
    public static synchronized void reset() {
        instance = null;
    }
}
