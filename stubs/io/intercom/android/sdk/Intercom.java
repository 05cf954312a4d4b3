// Stand-in for the Intercom SDK's Intercom client (not served here; Intercom's server is out of
// reach): identified-user login answered through IntercomStatusCallback on the main thread, user
// hash, present (recorded, not shown), logout. Nothing is sent anywhere. A login fails when the
// registration has neither a user id nor an email, or with the error a test sets (setNextLoginError).
package io.intercom.android.sdk;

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

    private String userHash;
    private Registration loggedInUser;
    private Integer nextLoginError;
    private final List<String> presented = new ArrayList<>();

    public static synchronized Intercom client() {
        if (client == null) {
            client = new Intercom();
        }
        return client;
    }

    public void setUserHash(String userHash) {
        this.userHash = userHash;
    }

    public void loginIdentifiedUser(Registration registration, IntercomStatusCallback callback) {
        // The outcome is decided locally here, unlike the SDK, which gets it from Intercom's
        // server: an error set by a test is used for this one login and then cleared, and
        // otherwise only a registration with neither user id nor email fails.
        final Integer error = nextLoginError != null ? nextLoginError
                : registration != null && (registration.getUserId() != null || registration.getEmail() != null)
                ? null : ERROR_INVALID_REGISTRATION;
        nextLoginError = null;
        if (error == null) loggedInUser = registration;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) return;
            if (error == null) {
                callback.onSuccess();
            } else {
                callback.onFailure(new IntercomError(error, "Login failed"));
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

    // ---- set and read by tests ----

    /** The error code the next login fails with. */
    public void setNextLoginError(int errorCode) { nextLoginError = errorCode; }

    public String getUserHash() { return userHash; }

    /** The registration of the logged-in identified user (null when none). */
    public Registration getLoggedInUser() { return loggedInUser; }

    /** What was presented, oldest first. */
    public List<String> getPresented() { return Collections.unmodifiableList(new ArrayList<>(presented)); }
}
