// Stand-in for CleverTap's push templates handler (not served here): renders a CleverTap push,
// taking a template's "pt_title"/"pt_msg" when present, else the core "nt"/"nm", as one real
// notification through CleverTapAPI's renderer.
package com.clevertap.android.pushtemplates;

import android.content.Context;
import android.os.Bundle;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.interfaces.NotificationHandler;

public class PushTemplateNotificationHandler implements NotificationHandler {

    @Override
    public boolean onMessageReceived(Context applicationContext, Bundle message, String pushType) {
        if (!CleverTapAPI.getNotificationInfo(message).fromCleverTap) return false;
        // The real handler draws pt_id's template; this stub posts only plain title and text.
        String title = message.getString("pt_title", message.getString("nt"));
        String text = message.getString("pt_msg", message.getString("nm"));
        if (text == null) return false;
        CleverTapAPI.postPush(applicationContext, message, title, text, CleverTapAPI.EMPTY_NOTIFICATION_ID);
        return true;
    }
}
