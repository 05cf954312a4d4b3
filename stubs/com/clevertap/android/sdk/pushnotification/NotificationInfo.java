// Stand-in for the CleverTap SDK's NotificationInfo (not served here): whether a push's extras
// come from CleverTap and whether they should be rendered.
package com.clevertap.android.sdk.pushnotification;

public final class NotificationInfo {

    public final boolean fromCleverTap;

    public final boolean shouldRender;

    public NotificationInfo(boolean fromCleverTap, boolean shouldRender) {
        this.fromCleverTap = fromCleverTap;
        this.shouldRender = shouldRender;
    }
}
