// Stand-in for the CleverTap SDK's CTFcmMessageHandler (not served here): renders a CleverTap
// FCM message (its data map) as a real notification, through the handler set by
// CleverTapAPI.setNotificationHandler when there is one, else through CleverTapAPI's renderer.
package com.clevertap.android.sdk.pushnotification.fcm;

import android.content.Context;
import android.os.Bundle;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.interfaces.NotificationHandler;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Map;

public class CTFcmMessageHandler {

    /** Returns false when the message is not a CleverTap push (nothing is posted then). */
    public boolean createNotification(Context context, RemoteMessage message) {
        Bundle extras = new Bundle();
        Map<String, String> data = message.getData();
        if (data != null) {
            for (Map.Entry<String, String> e : data.entrySet()) extras.putString(e.getKey(), e.getValue());
        }
        if (!CleverTapAPI.getNotificationInfo(extras).fromCleverTap) return false;
        NotificationHandler handler = CleverTapAPI.getNotificationHandler();
        if (handler != null) return handler.onMessageReceived(context.getApplicationContext(), extras, "fcm");
        CleverTapAPI.createNotification(context.getApplicationContext(), extras);
        return true;
    }
}
