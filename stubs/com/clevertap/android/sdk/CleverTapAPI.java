// Stand-in for the CleverTap SDK's CleverTapAPI (not served here; its server is out of reach):
// keeps the profile, events, push token and an App Inbox in memory, creates notification channels
// and renders CleverTap pushes through the real NotificationManager.
package com.clevertap.android.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import com.clevertap.android.sdk.inbox.CTInboxMessage;
import com.clevertap.android.sdk.interfaces.NotificationHandler;
import com.clevertap.android.sdk.pushnotification.NotificationInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;

public class CleverTapAPI {

    /** Notification id meaning "none given": the stand-in then picks the next free one. */
    public static final int EMPTY_NOTIFICATION_ID = -1000;
    /** Channel used when a push names no channel or one that was never created. */
    static final String FALLBACK_CHANNEL_ID = "fcm_fallback_notification_channel";

    private static CleverTapAPI defaultInstance;
    private static NotificationHandler notificationHandler;
    private static final AtomicInteger nextNotificationId = new AtomicInteger(1);

    private final Context context;
    private final Map<String, Object> profile = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final List<CTInboxMessage> inbox = new ArrayList<>();
    private boolean inboxInitialized;
    private boolean deviceNetworkInfoReporting;
    private String fcmRegistrationId;

    private CleverTapAPI(Context context) {
        this.context = context;
    }

    /** One instance per application context (a new application, e.g. a new test, gets a fresh one). */
    public static synchronized CleverTapAPI getDefaultInstance(Context context) {
        // The real SDK keeps one default instance for the process, configured from the manifest's
        // account credentials, and returns null without them. This stub needs no credentials,
        // never returns null, and starts a new, empty instance whenever the application context
        // changes.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (defaultInstance == null || defaultInstance.context != app) {
            defaultInstance = new CleverTapAPI(app);
        }
        return defaultInstance;
    }

    public static void setNotificationHandler(NotificationHandler handler) {
        notificationHandler = handler;
    }

    /** The handler set by setNotificationHandler (null when none); read by CTFcmMessageHandler. */
    public static NotificationHandler getNotificationHandler() {
        return notificationHandler;
    }

    // ---- profile and events ----

    public void onUserLogin(Map<String, Object> profileUpdate) {
        Object newIdentity = profileUpdate == null ? null : profileUpdate.get("Identity");
        Object current = profile.get("Identity");
        // Another identity is another user: the previous user's profile is not carried over.
        if (newIdentity != null && current != null && !current.equals(newIdentity)) {
            profile.clear();
        }
        pushProfile(profileUpdate);
    }

    public void pushProfile(Map<String, Object> profileUpdate) {
        if (profileUpdate == null) return;
        for (Map.Entry<String, Object> e : profileUpdate.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) profile.put(e.getKey(), e.getValue());
        }
    }

    /** A profile property as last pushed (null when never set). */
    public Object getProperty(String name) {
        return profile.get(name);
    }

    public void pushEvent(String eventName) {
        pushEvent(eventName, null);
    }

    /**
     * Events are kept only in this instance's list and read back through getEvents; the real SDK
     * sends them to CleverTap's servers.
     */
    public void pushEvent(String eventName, Map<String, Object> eventActions) {
        if (eventName == null || eventName.trim().isEmpty()) return;
        events.add(new Event(eventName, eventActions));
    }

    /** Every event recorded so far, oldest first (pushed events, notification and inbox events). */
    public List<Event> getEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    public void enableDeviceNetworkInfoReporting(boolean value) {
        deviceNetworkInfoReporting = value;
    }

    public boolean isDeviceNetworkInfoReportingEnabled() {
        return deviceNetworkInfoReporting;
    }

    /**
     * The real SDK registers the token with CleverTap's servers; here it is only stored.
     */
    public void pushFcmRegistrationId(String fcmId, boolean register) {
        fcmRegistrationId = register ? fcmId : null;
    }

    /** The FCM token last registered (null when none or unregistered). */
    public String getFcmRegistrationId() {
        return fcmRegistrationId;
    }

    /** Records "Notification Clicked" for a CleverTap push's extras; other extras are ignored. */
    public void pushNotificationClickedEvent(Bundle extras) {
        if (!getNotificationInfo(extras).fromCleverTap) return;
        Map<String, Object> props = new LinkedHashMap<>();
        for (String key : extras.keySet()) {
            if (key.startsWith("wzrk_")) props.put(key, extras.get(key));
        }
        events.add(new Event("Notification Clicked", props));
    }

    // ---- App Inbox ----

    public void initializeInbox() {
        // The flag is set at once. The real initializeInbox fetches messages asynchronously and
        // reports readiness through an inbox listener, which this stub has no way to call.
        inboxInitialized = true;
    }

    /** Adds (or replaces, by message id) an inbox message: the test's or start example's own call. */
    public void addInboxMessage(CTInboxMessage message) {
        removeInboxMessage(message.getMessageId());
        inbox.add(message);
    }

    /** -1 until initializeInbox() has run. */
    public int getInboxMessageCount() {
        return inboxInitialized ? inbox.size() : -1;
    }

    /** -1 until initializeInbox() has run. */
    public int getInboxMessageUnreadCount() {
        if (!inboxInitialized) return -1;
        int n = 0;
        for (CTInboxMessage m : inbox) if (!m.isRead()) n++;
        return n;
    }

    public ArrayList<CTInboxMessage> getAllInboxMessages() {
        return inboxInitialized ? new ArrayList<>(inbox) : new ArrayList<CTInboxMessage>();
    }

    public CTInboxMessage getInboxMessageForId(String messageId) {
        if (!inboxInitialized) return null;
        for (CTInboxMessage m : inbox) if (m.getMessageId().equals(messageId)) return m;
        return null;
    }

    public void deleteInboxMessage(String messageId) {
        if (inboxInitialized) removeInboxMessage(messageId);
    }

    public void markReadInboxMessage(String messageId) {
        CTInboxMessage m = getInboxMessageForId(messageId);
        if (m != null) m.setRead(true);
    }

    public void pushInboxNotificationViewedEvent(String messageId) {
        CTInboxMessage m = getInboxMessageForId(messageId);
        if (m != null) events.add(new Event("Notification Viewed", inboxEventProps(m)));
    }

    public void pushInboxNotificationClickedEvent(String messageId) {
        CTInboxMessage m = getInboxMessageForId(messageId);
        if (m != null) events.add(new Event("Notification Clicked", inboxEventProps(m)));
    }

    private void removeInboxMessage(String messageId) {
        for (Iterator<CTInboxMessage> it = inbox.iterator(); it.hasNext(); ) {
            if (it.next().getMessageId().equals(messageId)) it.remove();
        }
    }

    private static Map<String, Object> inboxEventProps(CTInboxMessage m) {
        Map<String, Object> props = new LinkedHashMap<>();
        JSONObject params = m.getWzrkParams();
        if (params != null) {
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String k = keys.next();
                props.put(k, params.opt(k));
            }
        }
        props.put("messageId", m.getMessageId());
        return props;
    }

    // ---- push notifications ----

    public static void createNotificationChannel(Context context, String channelId, CharSequence channelName,
                                                 String channelDescription, int importance, boolean showBadge) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);
        channel.setShowBadge(showBadge);
        manager.createNotificationChannel(channel);
    }

    /** A push is CleverTap's when it carries "wzrk_pn"; it is rendered when it also has a message "nm". */
    public static NotificationInfo getNotificationInfo(Bundle extras) {
        boolean fromCleverTap = extras != null && extras.containsKey("wzrk_pn");
        return new NotificationInfo(fromCleverTap, fromCleverTap && extras.containsKey("nm"));
    }

    public static void createNotification(Context context, Bundle extras) {
        createNotification(context, extras, EMPTY_NOTIFICATION_ID);
    }

    /**
     * Posts a CleverTap push: title "nt" (default the app's label), text "nm", channel "wzrk_cid"
     * (the fallback channel when absent or not created), tap opens "wzrk_dl" or the launcher
     * activity with the push's extras.
     */
    public static void createNotification(Context context, Bundle extras, int notificationId) {
        if (!getNotificationInfo(extras).shouldRender) return;
        postPush(context, extras, extras.getString("nt"), extras.getString("nm"), notificationId);
    }

    /** Shared by the core renderer and the push templates handler. Returns the id posted. */
    public static int postPush(Context context, Bundle extras, String title, String text, int notificationId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return EMPTY_NOTIFICATION_ID;
        String channelId = extras.getString("wzrk_cid");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && (channelId == null || channelId.isEmpty() || manager.getNotificationChannel(channelId) == null)) {
            channelId = FALLBACK_CHANNEL_ID;
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(
                        new NotificationChannel(channelId, "Misc", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        if (title == null || title.isEmpty()) {
            title = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
        int id = notificationId != EMPTY_NOTIFICATION_ID ? notificationId : nextNotificationId.getAndIncrement();

        Intent click;
        String deepLink = extras.getString("wzrk_dl");
        if (deepLink != null && !deepLink.isEmpty()) {
            click = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        } else {
            click = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon
                : android.R.drawable.sym_def_app_icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon)
                .setAutoCancel(true);
        if (click != null) {
            click.putExtras(extras);
            click.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            builder.setContentIntent(PendingIntent.getActivity(context, id, click,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        manager.notify(id, builder.build());
        return id;
    }

    /** One recorded event: its name and properties (empty when none were given). */
    public static final class Event {
        private final String name;
        private final Map<String, Object> properties;

        Event(String name, Map<String, Object> properties) {
            this.name = name;
            this.properties = properties == null ? Collections.<String, Object>emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        }

        public String getName() { return name; }

        public Map<String, Object> getProperties() { return properties; }

        @Override
        public String toString() { return name + " " + properties; }
    }
}
