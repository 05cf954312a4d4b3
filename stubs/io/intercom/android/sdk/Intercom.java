// Stand-in for the Intercom SDK's Intercom client (not served here; Intercom's server is out of
// reach): initialize, identified-user login answered through IntercomStatusCallback on the main
// thread, user hash, present (recorded, not shown), logout. Nothing is sent anywhere.
package io.intercom.android.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import io.intercom.android.sdk.identity.Registration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Intercom {

    /** Error code given to a login whose Registration has neither a user id nor an email. */
    public static final int ERROR_INVALID_REGISTRATION = 1001;

    private static Intercom client;

    private final Application application;
    private final String apiKey;
    private final String appId;
    private String userHash;
    private Registration loggedInUser;
    private final List<String> presented = new ArrayList<>();

    private Intercom(Application application, String apiKey, String appId) {
        this.application = application;
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(application, apiKey, appId);
    }

    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Please call Intercom.initialize() before requesting the client.");
        }
        return client;
    }

    public void setUserHash(String userHash) {
        this.userHash = userHash;
    }

    public void loginIdentifiedUser(Registration registration, IntercomStatusCallback callback) {
        final boolean valid = registration != null
                && (registration.getUserId() != null || registration.getEmail() != null);
        if (valid) loggedInUser = registration;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) return;
            if (valid) {
                callback.onSuccess();
            } else {
                callback.onFailure(new IntercomError(ERROR_INVALID_REGISTRATION,
                        "A registration needs a user id or an email"));
            }
        });
    }

    /** Records that the messenger (its home space) was presented. */
    public void present() {
        presented.add("home");
    }

    public void logout() {
        loggedInUser = null;
        userHash = null;
    }

    // ---- read by tests ----

    public String getApiKey() { return apiKey; }

    public String getAppId() { return appId; }

    public String getUserHash() { return userHash; }

    /** The registration of the logged-in identified user (null when none). */
    public Registration getLoggedInUser() { return loggedInUser; }

    /** What was presented, oldest first. */
    public List<String> getPresented() { return Collections.unmodifiableList(new ArrayList<>(presented)); }
}
