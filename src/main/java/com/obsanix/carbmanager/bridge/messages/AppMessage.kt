/*
 * Base for messages sent from the native app. Each carries an id, an action name and optional data
 * from WebMessage, plus fixed values marking it as from Android. toJson flattens these into a
 * JSONObject with the keys fromNativeApp, appOS, id and action. It adds data only when data is
 * non-null. The action constants name the kinds of message the subclasses send.
 */
package com.obsanix.carbmanager.bridge.messages

import com.obsanix.carbmanager.utils.Logger
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

open class AppMessage : WebMessage {

    companion object {
        const val ACTION_OPEN_ARTICLE: String = "openArticle"
        const val ACTION_OPEN_RECIPE: String = "openRecipe"
        const val ACTION_UPDATE_REMOTE_CONFIG: String = "updateRemoteConfigs"
        const val ACTION_OPEN_FOOD_SCREEN: String = "openFoodScreen"
        const val ACTION_OPEN_LOG_WEIGHT_SCREEN: String = "openLogWeightScreen"
        const val ACTION_OPEN_LOG_EXERCISE_REMINDER_SCREEN: String = "openLogExerciseReminderScreen"
        const val ACTION_OPEN_LOG_WEIGHT_REMINDER_SCREEN: String = "openLogWeightReminderScreen"
        const val ACTION_ENTERED_FOREGROUND: String = "enteredForeground"
        const val ACTION_LINK_ACTION: String = "linkAction"
        const val ACTION_OPEN_LOG_FOOD_SCREEN: String = "openLogFoodScreen"
        private const val TAG = "AppMessage"
    }

    val isFromNativeApp = true
    val appOS = "android"

    /**
     * Without an id, a random UUID string is generated, so each outgoing message gets its own id.
     */
    constructor(action: String): super(UUID.randomUUID().toString(), action)
    constructor(id: String?, action: String) : super(id, action)

    override fun toString(): String {
        return "{ id: $id, action: $action, fromNativeApp: $isFromNativeApp, appOS: $appOS, data: $data }"
    }

    open fun toJson(): JSONObject {
        val json = JSONObject()

        try {
            json.put("fromNativeApp", isFromNativeApp)
            json.put("appOS", appOS)
            json.put("id", id)
            json.put("action", action)

            if (data != null) {
                json.put("data", data)
            }

        } catch (e: JSONException) {
            // On a JSONException the object built so far is still returned, possibly missing the
            // later keys.
            Logger.d(TAG, "toJson - error parsing json object", e)
        }

        return json
    }
}
