// Stand-in for the CleverTap SDK's CTInboxMessage (not served here): one App Inbox message, built
// from a JSON object by the test's (or start example's) own call and read through its getters.
// JSON keys: "id" (required), "isRead", "date", "expires" (epoch seconds), "title", "body",
// "imageUrl", "actionUrl", "tags" [strings], "customData" {}, "bgColor", "orientation",
// "wzrkParams" {}, "contents" [ {see CTInboxMessageContent} ].
package com.clevertap.android.sdk.inbox;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CTInboxMessage {

    private final JSONObject data;
    private final String messageId;
    private boolean read;
    private final List<String> tags = new ArrayList<>();
    private final ArrayList<CTInboxMessageContent> contents = new ArrayList<>();

    public CTInboxMessage(JSONObject data) throws JSONException {
        this.data = data;
        // The real class takes the id from "_id" (defaulting to "0") and the content from a nested
        // "msg" object; this stub throws without "id" and reads flat keys.
        this.messageId = data.getString("id");
        this.read = data.optBoolean("isRead", false);
        JSONArray tagArray = data.optJSONArray("tags");
        if (tagArray != null) {
            for (int i = 0; i < tagArray.length(); i++) tags.add(tagArray.getString(i));
        }
        JSONArray contentArray = data.optJSONArray("contents");
        if (contentArray != null) {
            for (int i = 0; i < contentArray.length(); i++) {
                contents.add(new CTInboxMessageContent(contentArray.getJSONObject(i)));
            }
        }
    }

    static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /** The JSON the message was built from. */
    public JSONObject getData() { return data; }

    public String getMessageId() { return messageId; }

    public boolean isRead() { return read; }

    public void setRead(boolean read) { this.read = read; }

    public long getDate() { return data.optLong("date", 0L); }

    public long getExpires() { return data.optLong("expires", 0L); }

    public String getTitle() { return string(data, "title"); }

    public String getBody() { return string(data, "body"); }

    public String getImageUrl() { return string(data, "imageUrl"); }

    public String getActionUrl() { return string(data, "actionUrl"); }

    public List<String> getTags() { return tags; }

    public JSONObject getCustomData() { return data.optJSONObject("customData"); }

    public String getBgColor() { return string(data, "bgColor"); }

    public String getOrientation() { return string(data, "orientation"); }

    public JSONObject getWzrkParams() { return data.optJSONObject("wzrkParams"); }

    public ArrayList<CTInboxMessageContent> getInboxMessageContents() { return contents; }
}
