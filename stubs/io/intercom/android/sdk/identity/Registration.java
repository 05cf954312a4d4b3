// Stand-in for the Intercom SDK's Registration (not served here): the user id and email of an
// identified user; null or empty values are not set.
package io.intercom.android.sdk.identity;

public class Registration {

    private String userId;
    private String email;

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        if (userId != null && !userId.isEmpty()) this.userId = userId;
        return this;
    }

    public Registration withEmail(String email) {
        if (email != null && !email.isEmpty()) this.email = email;
        return this;
    }

    public String getUserId() { return userId; }

    public String getEmail() { return email; }
}
