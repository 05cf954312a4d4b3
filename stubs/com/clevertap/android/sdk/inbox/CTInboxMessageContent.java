// Stand-in for the CleverTap SDK's CTInboxMessageContent (not served here): one content block of
// an App Inbox message, read from JSON keys "title", "titleColor", "message", "messageColor",
// "media", "contentType", "posterUrl", "icon", "actionUrl" (strings) and "links" [ ].
package com.clevertap.android.sdk.inbox;

import org.json.JSONArray;
import org.json.JSONObject;

public class CTInboxMessageContent {

    private final JSONObject data;

    public CTInboxMessageContent(JSONObject data) {
        this.data = data;
    }

    /**
     * The real class reads nested objects such as "title" with text and color; this stub reads
     * flat string keys.
     */
    public String getTitle() { return CTInboxMessage.string(data, "title"); }

    public String getTitleColor() { return CTInboxMessage.string(data, "titleColor"); }

    public String getMessage() { return CTInboxMessage.string(data, "message"); }

    public String getMessageColor() { return CTInboxMessage.string(data, "messageColor"); }

    public String getMedia() { return CTInboxMessage.string(data, "media"); }

    public String getContentType() { return CTInboxMessage.string(data, "contentType"); }

    public String getPosterUrl() { return CTInboxMessage.string(data, "posterUrl"); }

    public String getIcon() { return CTInboxMessage.string(data, "icon"); }

    public String getActionUrl() { return CTInboxMessage.string(data, "actionUrl"); }

    public JSONArray getLinks() { return data.optJSONArray("links"); }
}
