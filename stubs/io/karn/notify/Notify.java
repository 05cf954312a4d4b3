// Stand-in for the Notify library's entry point (not served here): Notify.with(context) starts a
// NotifyCreator that builds and posts a real notification through NotificationManager.
package io.karn.notify;

import android.content.Context;

public final class Notify {

    /** Channel the notifications go to (created on first post). */
    public static final String CHANNEL_DEFAULT_KEY = "application_notification";
    public static final String CHANNEL_DEFAULT_NAME = "Application notifications";

    private Notify() {
    }

    public static NotifyCreator with(Context context) {
        return new NotifyCreator(context);
    }
}
