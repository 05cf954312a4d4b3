/*
 * Receives web-side bridge messages (WebMessage) and routes each one to the native manager that
 * handles it. Every handler logs the message and then either forwards it to one manager or, for a
 * few actions (opening URLs, rating the app, unsupported actions), does the work here and reports
 * the result to CarbWebJSExecutor itself. The manager references are taken from their singletons
 * once, when this object is built. Health Connect and CleverTap are the exception: they are
 * created lazily from the inherited context on first use. setup must be called with an Activity
 * before openDocument or openURL, which pass that activity on; one shared instance is handed out
 * by getInstance.
 */
package com.obsanix.carbmanager.bridge

import android.app.Activity

import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.managers.AndroidIAPManager
import com.obsanix.carbmanager.managers.AppleManager
import com.obsanix.carbmanager.managers.BaseDataManager
import com.obsanix.carbmanager.managers.BaseManager
import com.obsanix.carbmanager.managers.CleverTapManager
import com.obsanix.carbmanager.managers.FirebaseDynamicLinkManager
import com.obsanix.carbmanager.managers.FitbitManager
import com.obsanix.carbmanager.managers.GarminManager
import com.obsanix.carbmanager.managers.GoogleManager
import com.obsanix.carbmanager.managers.HapticFeedbackManager
import com.obsanix.carbmanager.managers.KetoMojoManager
import com.obsanix.carbmanager.managers.RemindersManager
import com.obsanix.carbmanager.managers.SamsungHealthManager
import com.obsanix.carbmanager.managers.SamsungIAPManager
import com.obsanix.carbmanager.managers.ScanOrSnapFoodManager
import com.obsanix.carbmanager.managers.SpeechToTextManager
import com.obsanix.carbmanager.managers.SupportManager
import com.obsanix.carbmanager.managers.SystemSoundsManager
import com.obsanix.carbmanager.managers.TrackerManager
import com.obsanix.carbmanager.managers.UIManager
import com.obsanix.carbmanager.managers.healthconnect.HealthConnectManager
import com.obsanix.carbmanager.managers.notification.AppNotificationManager
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.Utils
import com.obsanix.carbmanager.utils.events.EventType

/**
 * Holds no per-message state. The only mutable values are the manager references and the activity,
 * so handlers can be invoked in any order once setup has run.
 */
class BridgeInManager : BaseManager() {

    /**
     * Each nullable manager is read from its getInstance when BridgeInManager is constructed.
     * Later changes to those singletons are not seen here, and because every forwarding call uses
     * ?., a null reference makes the matching handler do nothing beyond logging.
     */
    private var baseDataManager: BaseDataManager? = BaseDataManager.getInstance()
    private var remindersManager: RemindersManager? = RemindersManager.getInstance()
    private var androidIAPManager: AndroidIAPManager? = AndroidIAPManager.getInstance()
    private var samsungIAPManager: SamsungIAPManager? = SamsungIAPManager.getInstance()
    private var samsungHealthManager: SamsungHealthManager? = SamsungHealthManager.getInstance()
    private var scanOrSnapFoodManager: ScanOrSnapFoodManager? = ScanOrSnapFoodManager.getInstance()
    private var speechToTextManager: SpeechToTextManager? = SpeechToTextManager.getInstance()
    private var firebaseDynamicLinkManager: FirebaseDynamicLinkManager? = FirebaseDynamicLinkManager.getInstance()
    private var fitbitManager: FitbitManager? = FitbitManager.getInstance()
    private var garminManager: GarminManager? = GarminManager.getInstance()
    private var ketoMojoManager: KetoMojoManager? = KetoMojoManager.getInstance()
    private var googleManager: GoogleManager? = GoogleManager.getInstance()
    private var appleManager: AppleManager? = AppleManager.getInstance()
    private var trackerManager: TrackerManager? = TrackerManager.getInstance()
    private var hapticFeedbackManager: HapticFeedbackManager? = HapticFeedbackManager.getInstance()
    private var systemSoundsManager: SystemSoundsManager? = SystemSoundsManager.getInstance()
    private var supportManager: SupportManager? = SupportManager.getInstance()
    private var uiManager: UIManager? = UIManager.getInstance()
    /**
     * These two are non-null and are called directly, so their handlers always reach the manager.
     */
    private var appNotificationManager: AppNotificationManager = AppNotificationManager.instance
    private var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance

    /**
     * lazy delays creation until the first Health Connect handler runs, so context is read at that
     * moment rather than at construction. Every later GHC call reuses the same object.
     */
    private val healthConnectManager by lazy { HealthConnectManager.getInstance(context) }
    /**
     * Also created lazily from context. The first inbox handler to run creates it, and the rest
     * reuse it.
     */
    private val cleverTapManager by lazy { CleverTapManager.getInstance(context) }

    /**
     * Stays null until setup runs. It is passed as-is to the URL helpers, and nothing here clears
     * it.
     */
    private var activity: Activity? = null

    /**
     * Stores the activity used by openDocument and openURL. Calling setup again replaces the
     * previous one.
     */
    fun setup(activity: Activity) {
        this.activity = activity
    }

    /**
     * The message is used only for logging. The handler broadcasts AppLoaded through the notifier
     * and sends no completion back to the web side.
     */
    fun onAppLoaded(message: WebMessage) {
        Logger.d(logTag, "onAppLoaded - message: $message")
        CMApp.notifierManager.notifyEvent(EventType.AppLoaded)
    }

    /**
     * Like onAppLoaded: the handler only broadcasts DeepLinkReady and reports no completion.
     */
    fun onDeepLinkReady(message: WebMessage) {
        Logger.d(logTag, "onDeepLinkReady - message: $message")
        CMApp.notifierManager.notifyEvent(EventType.DeepLinkReady)
    }

    /**
     * Hands the whole message to BaseDataManager, which receives the web-ready signal here.
     */
    fun onWebReady(message: WebMessage) {
        Logger.d(logTag, "onWebReady - message: $message")
        baseDataManager?.onWebReady(message)
    }

    fun onIdentifyUser(message: WebMessage) {
        Logger.d(logTag, "onIdentifyUser - message: $message")
        trackerManager?.identifyUser(message)
    }

    /**
     * Takes the "url" entry from the message data and opens it through Utils.openExternalUrl with
     * the stored activity. Completion is reported right after that call, using only the message
     * argument.
     */
    fun openDocument(message: WebMessage) {
        Logger.d(logTag, "openDocument - message: $message")
        val path = message.getDataString("url")
        Utils.openExternalUrl(activity = activity, url = path)
        jsExecutor.onMessageCompleted(message = message)
    }

    /**
     * Same flow as openDocument, but the "url" entry goes to openURLInBrowser.
     */
    fun openURL(message: WebMessage) {
        Logger.d(logTag, "openURL - message: $message")
        val url = message.getDataString("url")
        Utils.openURLInBrowser(activity = activity, url = url)
        jsExecutor.onMessageCompleted(message = message)
    }

    fun scanOrSnapFood(message: WebMessage) {
        Logger.d(logTag, "scanOrSnapFood - message: $message")
        scanOrSnapFoodManager?.openScanOrSnapFoodScreen(message)
    }

    fun shareFood(message: WebMessage) {
        Logger.d(logTag, "shareFood - message: $message")
        firebaseDynamicLinkManager?.shareFood(message)
    }

    fun voiceLog(message: WebMessage) {
        Logger.d(logTag, "voiceLog - message: $message")
        speechToTextManager?.promptSpeechToText(message)
    }

    /**
     * Uses context rather than the stored activity, so it does not depend on setup having run.
     * Completion is reported straight after.
     */
    fun rateApp(message: WebMessage) {
        Logger.d(logTag, "rateApp - message: $message")
        Utils.rateApp(context)
        jsExecutor.onMessageCompleted(message = message)
    }

    /**
     * The auth handlers below each forward the message to one provider manager. This handler does
     * not report completion itself.
     */
    fun authFitbit(message: WebMessage) {
        Logger.d(logTag, "authFitbit - message: $message")
        fitbitManager?.authFitbit(message)
    }

    fun authGarmin(message: WebMessage) {
        Logger.d(logTag, "authGarmin - message: $message")
        garminManager?.authGarmin(message)
    }

    fun authKetoMojo(message: WebMessage) {
        Logger.d(logTag, "authKetoMojo - message: $message")
        ketoMojoManager?.authKetoMojo(message)
    }

    fun authGoogle(message: WebMessage) {
        Logger.d(logTag, "authGoogle - message: $message")
        googleManager?.authGoogle(message)
    }

    fun syncSamsungHealth(message: WebMessage) {
        Logger.d(logTag, "syncSamsungHealth - message: $message")
        samsungHealthManager?.syncSamsungHealth(message)
    }

    fun showSamsungHealthPermissions(message: WebMessage) {
        Logger.d(logTag, "showSamsungHealthPermissions - message: $message")
        samsungHealthManager?.showPermissionsScreen(message)
    }

    /**
     * Adding and cancelling reminders both go to the same RemindersManager reference.
     */
    fun addReminder(message: WebMessage) {
        Logger.d(logTag, "addReminder - message: $message")
        remindersManager?.addReminder(message)
    }

    fun cancelReminder(message: WebMessage) {
        Logger.d(logTag, "cancelReminder - message: $message")
        remindersManager?.cancelReminder(message)
    }

    /**
     * Subscribing, changing the plan and restoring purchases are all routed to androidIAPManager.
     */
    fun subscribe(message: WebMessage) {
        Logger.d(logTag, "subscribe - message: $message")
        androidIAPManager?.subscribe(message)
    }

    fun updateSubscriptionPlan(message: WebMessage) {
        Logger.d(logTag, "update subscription - message: $message")
        androidIAPManager?.updateSubscriptionPlan(message)
    }

    fun restorePurchases(message: WebMessage) {
        Logger.d(logTag, "restorePurchases - message: $message")
        androidIAPManager?.restorePurchases(message)
    }

    /**
     * Event logging, page events, user identification and the analytics device id all go to
     * trackerManager.
     */
    fun logEvent(message: WebMessage) {
        Logger.d(logTag, "logEvent - message: $message")
        trackerManager?.logEvent(message)
    }

    fun triggerHapticFeedback(message: WebMessage) {
        Logger.d(logTag, "triggerHapticFeedback - message: $message")
        hapticFeedbackManager?.triggerHapticFeedback(message)
    }

    fun playSystemSound(message: WebMessage) {
        Logger.d(logTag, "playSystemSound - message: $message")
        systemSoundsManager?.playSystemSound(message)
    }

    fun openSupport(message: WebMessage) {
        Logger.d(logTag, "openSupport - message: $message")
        supportManager?.openSupport(message)
    }

    fun openHelpCenter(message: WebMessage) {
        Logger.d(logTag, "openHelpCenter - message: $message")
        supportManager?.openHelpCenter(message)
    }

    /**
     * Signs out of Google first; that call takes no message. The message is then passed to
     * trackerManager to log the user out. If googleManager is null, only the tracker step runs.
     */
    fun logout(message: WebMessage) {
        Logger.d(logTag, "logout - message: $message")
        googleManager?.logoutFromGoogle()
        trackerManager?.logoutUser(message)
    }

    /**
     * Google sign-in goes to googleManager and Apple sign-in to appleManager, each with the full
     * message.
     */
    fun signInWithGoogle(message: WebMessage) {
        Logger.d(logTag, "signInWithGoogle - message: $message")
        googleManager?.signInWithGoogle(message)
    }

    fun signInWithApple(message: WebMessage) {
        Logger.d(logTag, "signInWithApple - message: $message")
        appleManager?.signInWithApple(message)
    }

    fun displayLoadingScreen(message: WebMessage) {
        Logger.d(logTag, "displayLoadingScreen - message: $message")
        uiManager?.displayLoadingScreen(message)
    }

    fun pageEvent(message: WebMessage) {
        Logger.d(logTag, "pageEvent - message: $message")
        trackerManager?.logPageEvent(message)
    }

    fun onGetAnalyticsDeviceId(message: WebMessage) {
        Logger.d(logTag, "getAnalyticsDeviceId - message: $message")
        trackerManager?.onGetAnalyticsDeviceId(message)
    }

    /**
     * Cache clearing is handled by uiManager, the same manager that shows the loading screen.
     */
    fun onClearCacheMessage(message: WebMessage) {
        Logger.d(logTag, "onClearCacheMessage - message: $message")
        uiManager?.clearCache(message)
    }

    /**
     * The three notification handlers call appNotificationManager without a null check, since that
     * field is non-null.
     */
    fun onGetNotificationStatus(message: WebMessage) {
        Logger.d(logTag, "onGetNotificationStatus - message: $message")
        appNotificationManager.getNotificationStatus(message)
    }

    fun onOpenNotificationSettings(message: WebMessage) {
        Logger.d(logTag, "onOpenNotificationSettings - message: $message")
        appNotificationManager.openNotificationSettings(message)
    }

    fun onRequestNotificationPermission(message: WebMessage) {
        Logger.d(logTag, "onRequestNotificationPermission - message: $message")
        appNotificationManager.requestNotificationPermission(message)
    }

    /**
     * Requesting, revoking, checking permissions, pulling data and opening the Play Store page all
     * share the lazily created healthConnectManager. Whichever runs first triggers its creation.
     */
    fun onRequestGHCPermission(message: WebMessage) {
        Logger.d(logTag, "onRequestGHCPermission - message: $message")
        healthConnectManager.requestPermissions(message)
    }

    fun onRevokeGHCPermission(message: WebMessage) {
        Logger.d(logTag, "onRevokeGHCPermission - message: $message")
        healthConnectManager.revokePermissions(message)
    }

    fun onGHCPullData(message: WebMessage) {
        Logger.d(logTag, "onGHCPullData - message: $message")
        healthConnectManager.onPullHealthData(message)
    }

    fun onCheckHasGHCPermissions(message: WebMessage) {
        Logger.d(logTag, "onCheckHasGHCPermissions - message: $message")
        healthConnectManager.onCheckHasRequiredPermissions(message)
    }

    fun openGHCAppOnGooglePlayStore(message: WebMessage) {
        Logger.d(logTag, "onCheckHasGHCPermissions - message: $message")
        healthConnectManager.openGHCAppOnGooglePlayStore(message)
    }

    // App Inbox
    fun initializeAppInbox(message: WebMessage) {
        // Every inbox handler forwards its message to cleverTapManager. The first one called
        // creates that manager from context.
        Logger.d(logTag, "initializeAppInbox - message: $message")
        cleverTapManager.initializeAppInbox(message)
    }
    fun getInboxMessageCount(message: WebMessage) {
        Logger.d(logTag, "getInboxMessageCount - message: $message")
        cleverTapManager.getInboxMessageCount(message)
    }

    fun getUnreadInboxMessageCount(message: WebMessage) {
        Logger.d(logTag, "getUnreadInboxMessageCount - message: $message")
        cleverTapManager.getUnreadInboxMessageCount(message)
    }

    fun getAllInboxMessages(message: WebMessage) {
        Logger.d(logTag, "getAllInboxMessages - message: $message")
        cleverTapManager.getAllInboxMessages(message)
    }

    /**
     * Maps the bridge name deleteInboxMessageById onto CleverTapManager.deleteInboxMessage. The
     * message is passed unchanged, so any id it carries is read there.
     */
    fun deleteInboxMessageById(message: WebMessage) {
        Logger.d(logTag, "deleteInboxMessageById - message: $message")
        cleverTapManager.deleteInboxMessage(message)
    }

    /**
     * Maps markReadInboxMessageById onto CleverTapManager.markReadInboxMessage, again passing the
     * message unchanged.
     */
    fun markReadInboxMessageById(message: WebMessage) {
        Logger.d(logTag, "markReadInboxMessageById - message: $message")
        cleverTapManager.markReadInboxMessage(message)
    }

    fun handleInboxMessageView(message: WebMessage) {
        Logger.d(logTag, "handleInboxMessageView - message: $message")
        cleverTapManager.handleInboxMessageView(message)
    }

    fun handleInboxMessageClick(message: WebMessage) {
        Logger.d(logTag, "handleInboxMessageClick - message: $message")
        cleverTapManager.handleInboxMessageClick(message)
    }

    /**
     * Reports the message as not completed (false) with a fixed error text, so the web caller gets
     * a result for an action this class does not implement.
     */
    fun onUnsupportedAction(message: WebMessage) {
        Logger.d(logTag, "Unsupported action - message: $message")
        jsExecutor.onMessageCompleted(message, false, "Error, action not supported yet")
    }

    companion object {

        /**
         * Holds the shared instance. getInstance builds it on the first call and returns the same
         * object afterwards. The !! follows either the assignment just above or an earlier one, so
         * _instance is set when it is reached.
         */
        private var _instance: BridgeInManager? = null
        fun getInstance(): BridgeInManager {
            if (_instance == null) {
                _instance = BridgeInManager()
            }
            return _instance!!
        }

        /**
         * Replaces the object that later getInstance calls return. Because it is private, it can
         * only be called from inside BridgeInManager.
         */
        private fun setInstance(value: BridgeInManager) {
            _instance = value
        }
    }

}
