// Stand-in for the CleverTap SDK's NotificationHandler (not served here): a renderer that
// CleverTapAPI.setNotificationHandler installs for CleverTap pushes.
package com.clevertap.android.sdk.interfaces;

import android.content.Context;
import android.os.Bundle;

public interface NotificationHandler {

    /** Renders the push given as extras; returns whether it was handled. */
    boolean onMessageReceived(Context applicationContext, Bundle message, String pushType);
}
