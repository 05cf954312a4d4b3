/*
 * Hosts the app's web front end in a single WebView and wires every native manager to it through a
 * shared notifier and a JavaScript bridge. onCreate inflates the layout, then initViews sets up
 * the managers, registers for the AppLoaded, WebReady and DeepLinkReady events, configures the
 * WebView and starts loadWebApp. Loading waits on the first live web app version from remote
 * config, may clear the cache, then goes through startWebViewLoad and loadUrlIfConnected, which
 * arm a timeout that only AppLoaded cancels. While the auth transfer manager reports a transfer in
 * progress, every load path stops early, and onAuthTransferCompleted resumes it. The WebView
 * itself sits in a static companion field, so other classes read the same instance that
 * onRenderProcessGone replaces and onDestroy clears.
 */
package com.obsanix.carbmanager.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AndroidRuntimeException
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast

import androidx.activity.addCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.clevertap.android.pushtemplates.PushTemplateNotificationHandler
import com.clevertap.android.sdk.CleverTapAPI
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.obsanix.carbmanager.R
import com.obsanix.carbmanager.app.AppConfig
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.BridgeInManager
import com.obsanix.carbmanager.bridge.CarbWebInterface
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.EnteredForegroundAppMessage
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.managers.AndroidIAPManager
import com.obsanix.carbmanager.managers.AppShortcutManager
import com.obsanix.carbmanager.managers.AppleManager
import com.obsanix.carbmanager.managers.AuthTransferManager
import com.obsanix.carbmanager.managers.BaseDataManager
import com.obsanix.carbmanager.managers.BaseManager
import com.obsanix.carbmanager.managers.CleverTapManager
import com.obsanix.carbmanager.managers.FirebaseAnalyticsManager
import com.obsanix.carbmanager.managers.FirebaseCloudMessagingManager
import com.obsanix.carbmanager.managers.FirebaseDynamicLinkManager
import com.obsanix.carbmanager.managers.FirebaseRemoteConfigManager
import com.obsanix.carbmanager.managers.FitbitManager
import com.obsanix.carbmanager.managers.GarminManager
import com.obsanix.carbmanager.managers.GoogleManager
import com.obsanix.carbmanager.managers.HapticFeedbackManager
import com.obsanix.carbmanager.managers.KetoMojoManager
import com.obsanix.carbmanager.managers.LeanplumDynamicLinkManager
import com.obsanix.carbmanager.managers.LinkActionManager
import com.obsanix.carbmanager.managers.NotifierManager
import com.obsanix.carbmanager.managers.RemindersManager
import com.obsanix.carbmanager.managers.SamsungHealthManager
import com.obsanix.carbmanager.managers.SamsungIAPManager
import com.obsanix.carbmanager.managers.ScanOrSnapFoodManager
import com.obsanix.carbmanager.managers.SpeechToTextManager
import com.obsanix.carbmanager.managers.TrackerManager
import com.obsanix.carbmanager.managers.UIManager
import com.obsanix.carbmanager.managers.WebFileUploadManager
import com.obsanix.carbmanager.managers.healthconnect.HealthConnectManager
import com.obsanix.carbmanager.managers.notification.AppNotificationManager
import com.obsanix.carbmanager.utils.ConnectivityUtils
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.Utils
import com.obsanix.carbmanager.utils.events.ActivityResultData
import com.obsanix.carbmanager.utils.events.EventType
import com.obsanix.carbmanager.utils.events.INotifierObserver

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Receives Samsung subscription callbacks and notifier events; both lead into the web app through
 * jsExecutor or the load flow below.
 */
class MainActivity : BaseActivity(), SamsungIAPManager.OnSubscriptionEndsDetectedListener, INotifierObserver {

    // Managers
    private val notifierManager = NotifierManager.getInstance()
    private val bridgeInManager = BridgeInManager.getInstance()
    private val baseDataManager = BaseDataManager.getInstance()
    private val androidIAPManager = AndroidIAPManager.getInstance()
    private val samsungIAPManager = SamsungIAPManager.getInstance()
    private val samsungHealthManager = SamsungHealthManager.getInstance()
    private val scanOrSnapFoodManager = ScanOrSnapFoodManager.getInstance()
    private val speechToTextManager = SpeechToTextManager.getInstance()
    private val trackerManager = TrackerManager.getInstance()
    private val hapticFeedbackManager = HapticFeedbackManager.getInstance()
    private val jsExecutor = CarbWebJSExecutor.instance
    private val webFileUploadManager = WebFileUploadManager.getInstance()
    private val fitbitManager = FitbitManager.getInstance()
    private val garminManager = GarminManager.getInstance()
    private val ketoMojoManager = KetoMojoManager.getInstance()
    private val googleManager = GoogleManager.getInstance()
    private val appleManager = AppleManager.getInstance()
    private val linkActionManager = LinkActionManager.getInstance()
    private val firebaseCloudMessagingManager = FirebaseCloudMessagingManager.getInstance()
    private val firebaseDynamicLinkManager = FirebaseDynamicLinkManager.getInstance()
    private val leanplumDynamicLinkManager = LeanplumDynamicLinkManager.getInstance()
    private val firebaseAnalyticsManager = FirebaseAnalyticsManager.getInstance()
    private val firebaseRemoteConfigManager = FirebaseRemoteConfigManager.getInstance()
    private val authTransferManager = AuthTransferManager.getInstance()
    private val uiManager = UIManager.getInstance()
    /**
     * Held as a var, but only set here; setup and onDestroy are always called on this same
     * instance.
     */
    private var appNotificationManager = AppNotificationManager.instance
    private val appShortcutManager = AppShortcutManager.getInstance()
    /**
     * Lazy, so the instance is built on first access in initViews, after onCreate has already
     * called BaseManager.updateContext.
     */
    private val healthConnectManager by lazy {
        HealthConnectManager.getInstance(BaseManager.context)
    }

    /**
     * General main-thread handler for delayed posts (finishing after a layout failure,
     * subscription notices); it is kept apart from the load timeout so clearing one never drops
     * the other's callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds only the load timeout, so removeCallbacksAndMessages(null) on it cancels that timeout
     * and nothing else.
     */
    private val loadTimeoutHandler = Handler(Looper.getMainLooper())

    //Managers lazy loading
    private val cleverTapManager by lazy {
        // First read happens in initViews, which runs before initCleverTap, so BaseManager.context
        // is already updated by then.
        CleverTapManager.getInstance(BaseManager.context)
    }

    // State
    private var webViewIsReady = false
    /**
     * Set when the DeepLinkReady event arrives; the code shown only writes it.
     */
    private var isDeepLinkReady = false
    /**
     * Counts back presses made with no web history left; a value above zero means the next such
     * press finishes the activity.
     */
    private var backButtonCount = 0

    // Views
    private var splashAnimationLayout: ViewGroup? = null
    private var offlineView: ViewGroup? = null



    /*
    ~~~~~~~~~~~~
    Migration
    Required code for the migration from the cm6 web app to the new one
    ~~~~~~~~~~~
     */
    private var migrationView: ViewGroup? = null
    /**
     * Null means no transfer outcome is waiting; onAuthTransferCompleted sets it, and onWebReady
     * hides the migration screen and clears it on the next WebReady.
     */
    private var migrationCompleted: Boolean? = null
    /*
    ~~~~~~~~~~~
     End of Migration
    ~~~~~~~~~~~
     */

    // Debug Views
    private var debugButton: Button? = null

    private val remindersManager = RemindersManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and before inflation, or the views would
        // take the manifest theme.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Registers this instance with the application object before any manager setup, so code
        // that reaches the activity through CMApp finds it.
        CMApp.setMainActivity(this)

        // Refreshes the shared manager context before the lazy managers read BaseManager.context.
        BaseManager.updateContext()

        debugButton = findViewById(R.id.debug_button)

        webView = findViewById(R.id.web_view)

        // Returning CONSUMED stops window insets from being dispatched further into the WebView's
        // view tree.
        webView?.let {
            ViewCompat.setOnApplyWindowInsetsListener(it) { _, _ ->
                WindowInsetsCompat.CONSUMED
            }
        }

        splashAnimationLayout = findViewById(R.id.splash_animation_layout)

        offlineView = findViewById(R.id.offline_layout)

        /*
        ~~~~~~~~~~~
        Migration
        Loads the migration view, it is made visible while the cm6 data is being loaded.
        ~~~~~~~~~~~
         */
        migrationView = findViewById(R.id.migration_layout)
        /*
        ~~~~~~~~~~~
         End of Migration
        ~~~~~~~~~~~
         */

        try {
            // On a device without a usable WebView this static call can throw, which makes it an
            // early probe before any WebView setup.
            WebView.setWebContentsDebuggingEnabled(false)
            Logger.d(TAG, "onCreate - setting webView debugging enabled? ${false}")
        }
        catch (e: AndroidRuntimeException) {
            Logger.w(TAG, "onCreate - error detected", e)
            // Only an exception whose message mentions "webview" in any letter case aborts; other
            // AndroidRuntimeExceptions are logged and startup goes on.
            if (e.message != null && e.message!!.lowercase(Locale.US)
                    .contains("webview")) {
                Toast.makeText(
                    applicationContext,
                    R.string.main_screen_web_view_not_available,
                    Toast.LENGTH_LONG,
                )
                    .show()
                finish()
                return
            }
        }

        // initViews must run first: it registers the notifier observers and sets up the managers
        // that handleIntent's events are sent to.
        initViews()

        handleIntent(intent)

        initCleverTap()

        onBackPressedHandler()
    }

    private fun initCleverTap() {
        /*
        Sets the push templates notification handler
         */
        CleverTapAPI.setNotificationHandler(PushTemplateNotificationHandler())
        /*
        Sets up the notifications channels
         */
        cleverTapManager.createCleverTapNotificationChannels()
        /*
        Enable network info reporting
         */
        cleverTapManager.enableDeviceNetworkReporting()
    }

    /**
     * Handle the intent the open the app, and if its comes from a certain source (like a notification, shortcut, etc.),
     * it will notify the app
     * @param intent The intent that opens the app
     */
    private fun handleIntent(intent: Intent?) {
        // Intents with no extras carry no intentType, so they are ignored here; deep link data is
        // handled separately in initViews and onNewIntent.
        if (intent?.extras == null) {
            Logger.d(TAG, "handleIntent - Intent or extras are null")
            return
        }
        val intentType = intent.getStringExtra("intentType")
        Logger.d(TAG, "handleIntent - Intent type: $intentType")

        // Each known type becomes a notifier event that carries the whole intent, leaving its
        // extras to whichever managers observe that event.
        when (intentType) {
            "reminders_notification" -> {
                notifierManager?.notifyEvent(EventType.ReminderNotificationTapped, intent)
            }
            "app_shortcut" -> {
                notifierManager?.notifyEvent(EventType.ShortcutReceived, intent)
            }
            else -> {
                Logger.d(TAG, "handleIntent - Unknown intent type")
            }
        }
    }

    private fun displaySplashAnimation(display: Boolean) {
        splashAnimationLayout?.visibility = if (display) View.VISIBLE else View.GONE
    }

    private fun displayOfflineScreen(display: Boolean) {
        offlineView?.visibility = if (display) View.VISIBLE else View.GONE
    }

    /*
    ~~~~~~~~~~~
    Migration
    The migration view is visible while the cm6 user's data is being transferred.
    ~~~~~~~~~~~
     */
    private fun displayMigrationScreen(display: Boolean) {
        migrationView?.visibility = if (display) View.VISIBLE else View.GONE
    }
    /*
   ~~~~~~~~~~~
    End of Migration
   ~~~~~~~~~~~
    */

    private fun displayDebugButtonIfNeeded() {
        // The debug button is always hidden here, whatever the build or settings.
        debugButton?.visibility = View.GONE
    }

    /**
     * Layout inflation throws when the WebView cannot be created, so this shows a toast and
     * finishes after a 1000 ms delay instead of crashing.
     */
    override fun setContentView(layoutResID: Int) {
        try {
            super.setContentView(layoutResID)
        }
        catch (e: RuntimeException) {
            Logger.e(
                TAG, "setContentView - runtime exception detected, probably because no web view was detected",
                e
            )

            Toast.makeText(
                applicationContext,
                R.string.main_screen_web_view_not_available,
                Toast.LENGTH_LONG
            )
                .show()
            handler.postDelayed({ finish() }, 1000)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {

        // The chrome client comes from the upload manager, so file chooser requests from the page
        // reach it.
        webView?.webChromeClient = webFileUploadManager?.webChromeClient

        webView?.let {
            it.settings.let { webSettings ->
                webSettings?.let { settings ->
                    val version = Utils.getAppVersionName(this)
                    // Reads the WebView's default agent, then wraps it: with app version 5.1.0 the
                    // agent becomes "CMNative/5.1.0 (<default agent>)", which lets the server tell
                    // the native shell apart.
                    val agent = webView?.settings?.userAgentString
                    settings.userAgentString = "CMNative/$version ($agent)"
                }
            }
        }


        webView?.settings?.builtInZoomControls = false
        webView?.settings?.setSupportZoom(false)


        // System font scaling can raise textZoom; a value of 130 is cut to 100, while 100 or lower
        // is left unchanged.
        val textZoom = webView?.settings?.textZoom ?: 0
        if (textZoom > 100) {
            webView?.settings?.textZoom = 100
        }

        webView?.settings?.cacheMode = WebSettings.LOAD_DEFAULT
        webView?.settings?.setJavaScriptEnabled(true)
        webView?.settings?.setSupportMultipleWindows(true)
        webView?.settings?.useWideViewPort = true
        webView?.settings?.loadWithOverviewMode = true

        //set these true to save the session.
        webView?.settings?.domStorageEnabled = true

        webView?.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView?.isScrollbarFadingEnabled = true
        webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)


        webView?.clearFormData()
        webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
        webView?.settings?.allowFileAccess = true
        webView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Exposes CarbWebInterface to page JavaScript as window.android; calls from the page reach
        // bridgeInManager through it.
        webView?.addJavascriptInterface(CarbWebInterface(bridgeInManager), JS_INTERFACE_NAME)

        // Set last, after every setting is applied, so no page callbacks arrive on a
        // half-configured view.
        webView?.webViewClient = webViewClient
    }


    fun initViews() {
        Logger.d(TAG, "initViews -  WebView version: ${Utils.getWebViewVersion(this)}")

        // Managers are set up below in a fixed order, with the notifier first so it is ready for
        // the later managers that may register with it during their own setup.
        displayDebugButtonIfNeeded()

        displayOfflineScreen(false)

        /*
        ~~~~~~~~~~~
        Migration
        Migration view set to false at the beginning
        ~~~~~~~~~~~
         */
        displayMigrationScreen(false)
        /*
        ~~~~~~~~~~~
         End of Migration
        ~~~~~~~~~~~
         */

        FirebaseAnalytics.getInstance(this)

        notifierManager?.setup(this)

        bridgeInManager.setup(this)

        baseDataManager?.setup()

        androidIAPManager?.setup(this)

        samsungIAPManager?.setup(this)

        // Routes subscription end callbacks to onSubscriptionEndsDetected and onSubscriptionEnded
        // in this class.
        samsungIAPManager?.onSubscriptionEndsDetectedListener = this

        samsungHealthManager?.setup(this)

        scanOrSnapFoodManager?.setup(this)

        speechToTextManager?.setup(this)

        trackerManager?.setup(this)

        hapticFeedbackManager?.setup()

        jsExecutor.setup(this)

        webFileUploadManager?.setup(this)

        fitbitManager?.setup(this)

        garminManager?.setup(this)

        ketoMojoManager?.setup(this)

        googleManager?.setup(this)

        appleManager?.setup(this)

        linkActionManager?.setup(this)

        firebaseCloudMessagingManager?.setup()

        firebaseDynamicLinkManager?.setup(this)

        leanplumDynamicLinkManager?.setup(this)

        firebaseAnalyticsManager?.setup()

        authTransferManager?.setup(this)

        firebaseRemoteConfigManager?.setup(this)

        uiManager?.setup(this)

        appNotificationManager.setup(this)

        appShortcutManager?.setup(this)

        cleverTapManager.setup(this)

        remindersManager?.setup(this)

        healthConnectManager.setup(this)

        // On a first install the flag is cleared and the version recorded, so the update branch
        // only fires on later launches when the stored version differs.
        var isFirstTimeInstall = AppConfig.isAppFirstTimeInstall(this)
        if (isFirstTimeInstall) {
            AppConfig.setAppFirstTimeInstall(this, false)
            AppConfig.setAppLastVersion(this)
            trackerManager?.logFirstTimeInstallEvent()
        }
        else if (AppConfig.isDifferentFromLastVersion(this)) {
            val lastAppVersion = AppConfig.getAppLastVersion(this)
            AppConfig.setAppLastVersion(this)
            trackerManager?.logAppUpdatedEvent(lastAppVersion)
        }

        // Observers are registered before the WebView loads, so the AppLoaded and WebReady events
        // from the first page load are not missed.
        notifierManager
            ?.registerObserver(EventType.AppLoaded, this)

        notifierManager
            ?.registerObserver(EventType.WebReady, this)

        notifierManager
            ?.registerObserver(EventType.DeepLinkReady, this)

        initWebView()

        /* This disables the Autofill option */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }

        // A launch intent with a data URI is a deep link; it is sent as an event and handled by
        // the observing managers.
        if (intent != null && intent.data != null) {
            /*
            There's a pending deep link to be handled.
             */
            Logger.d(TAG, "onInitViews - deep link detected")
            notifierManager?.notifyEvent(EventType.DeepLinkReceived, intent)
        }

        // Retry hides the offline screen and runs the full connectivity check and load again,
        // which also re-arms the timeout.
        findViewById<View>(R.id.retry_button)
            .setOnClickListener {
                Logger.d(TAG, "onRetryButtonClick")
                displayOfflineScreen(false)
                loadUrlIfConnected()
            }

        findViewById<View>(R.id.debug_button)
            .setOnClickListener {
                Logger.d(TAG, "onDebugButtonClick")
                startActivity(Intent(this, DebugActivity::class.java))
            }

        // A first install is passed through so loadWebApp does not clear a cache that cannot exist
        // yet.
        loadWebApp(isFirstTimeInstall)
    }

    private fun loadWebApp(isFirstTimeInstall: Boolean) {
        val localWebAppVersion = AppConfig.getLocalWebAppVersion(this)

        // Runs on Main because it touches the WebView; isUpdateAvailable suspends on the remote
        // config channel, so nothing loads until the first live version arrives.
        lifecycleScope.launch(Dispatchers.Main) {
            // With a known local version the cache is cleared only when the live version is newer;
            // with no local version on a later launch it is always cleared.
            if (localWebAppVersion != null) {
                /*
                If the local web app version exists and its earlier than the live version,
                we clear the cache locally before loading the web app
                 */
                if (isUpdateAvailable()) {
                    clearWebViewCache()
                }
            }
            else {
                if (!isFirstTimeInstall) {
                    Logger.d(TAG, "Missing local web app version")
                    clearWebViewCache()
                }
            }
            // checkLiveUpdate never returns, so it must come after startWebViewLoad;
            // lifecycleScope cancels it when the activity is destroyed.
            startWebViewLoad()
            checkLiveUpdate()
        }
    }

    /**
     * Waits for the next live web app version and, if an update is available,
     * clears the cache and reloads the web app. Then keeps waiting for the next version.
     */
    private suspend fun checkLiveUpdate() {
        // Each pass suspends until the channel delivers a new value, then clears the cache and
        // reloads only if that value counts as an update.
        if (isUpdateAvailable()) {
            clearWebViewCache()
            reloadWebView()
        }
        // Calls itself to wait for the next value; since it is a suspend call inside
        // lifecycleScope, the loop ends when the scope is cancelled.
        checkLiveUpdate()
    }

    /**
     * Check if the live web app version within Firebase is higher that the local one (or the local one is unknown),
     * if so, this is we need to clear the cache and refresh the web app to let the user get the new features
     * @return whether an update should be performed
     */
    private suspend fun isUpdateAvailable(): Boolean {
        // Suspends until remote config sends a value; a null manager gives null, which is then
        // stored and reported as no update.
        val liveWebAppVersion = firebaseRemoteConfigManager
            ?.liveWebAppVersionChannel
            ?.receive()

        // The same live version as last time means it was already handled, so an unchanged remote
        // value never triggers a second clear.
        if (liveWebAppVersion == AppConfig.getLiveWebAppVersion(this)) {

            /*
            Update not required.
            Live web app version is the same as the value stored previously
             */
            return false
        }

        /*
        Live web app version is different. We need to update the value
         */
        AppConfig.setLiveWebAppVersion(this, liveWebAppVersion)


        // The new live value is stored before the comparison, so even a null or empty value
        // replaces the stored one.
        val localWebAppVersion = AppConfig.getLocalWebAppVersion(this)

        if (liveWebAppVersion.isNullOrEmpty()) {
            return false
        }
        else {
            if (localWebAppVersion != null) {
                // A positive result from Utils.compareVersions means live is ahead; equal or older
                // local versions return false.
                val hasNewWebAppVersion = Utils.compareVersions(
                    liveWebAppVersion,
                    localWebAppVersion
                ) > 0
                return hasNewWebAppVersion
            }
            else {
                return true
            }
        }
    }

    internal fun startWebViewLoad() {
        // During the transfer only the migration screen is shown and nothing loads; loading
        // resumes through onAuthTransferCompleted.
        if (authTransferManager?.isLoadingCMv6InProgress == true) {
            /*
            Showing migration text, that lets the user know the authTransfer is in progress
            This means initial data is being loaded on top of their CMv6 user account. The user should wait till is finished to use the new app.
            */
            Logger.d(TAG, "startWebViewLoad - showing migration view")
            displayMigrationScreen(true)
        }
        else {
            /*
            Hiding the migration view within cm6, if it was not being loaded on the first time
            */
            displayMigrationScreen(false)
            loadUrlIfConnected()
        }
    }

    /*
    ~~~~~~~~~~~
    Migration
    Boolean success notifies whether the migration was successful or not.
    ~~~~~~~~~~~
     */
    fun onAuthTransferCompleted(success: Boolean) {
        Logger.d(TAG, "onAuthTransferCompleted - success: $success")
        // Stored so the next onWebReady knows a transfer outcome is pending and hides the
        // migration screen.
        this.migrationCompleted = success
        loadUrlIfConnected()
    }
    /*
    ~~~~~~~~~~~
     End of Migration
    ~~~~~~~~~~~
     */

    private fun loadUrlIfConnected() {
        // Prevents the webView from loading the new app before the migration is complete
        if (authTransferManager?.isLoadingCMv6InProgress != false) {
            Logger.d(TAG, "loadUrlIfConnected - ignoring as cm6 is being loaded first")
            return
        }

        // When offline, no load is tried and no timeout is armed; the offline screen's retry
        // button restarts this method.
        if (ConnectivityUtils.hasInternetConnection(this)) {
            Logger.d(TAG, "loadUrlIfConnected - Internet connection detected")

            displayOfflineScreen(false)

            // A null resolved URL skips the load and the timeout together.
            val url = AppConfig.resolveWebAppUrl(this) ?: return

            loadUrl(url)

            // Drops any timeout still pending from an earlier load, so at most one is ever queued.
            loadTimeoutHandler.removeCallbacksAndMessages(null)
            // If AppLoaded does not arrive within TIMEOUT_TIME (60000 ms), the offline screen is
            // shown and a report goes to Crashlytics with the stored ETag and Last-Modified
            // values.
            loadTimeoutHandler.postDelayed(
                {
                    Logger.d(TAG, "loadUrlIfConnected - timeout has elapsed")

                    displayOfflineScreen(true)

                    reportLoadWebAppError("Failed to load web app")
                },
                TIMEOUT_TIME
            )
        }
        else {
            Logger.w(TAG, "loadUrlIfConnected - no Internet connection detected")
            displayOfflineScreen(true)
        }
    }

    private fun loadUrl(url: String) {
        // Prevents the webView from loading the new app before the migration is complete
        if (authTransferManager?.isLoadingCMv6InProgress != false) {
            Logger.d(TAG, "loadUrl - ignoring as cm6 is being loaded first")
            return
        }
        // Loads only while the activity is active; webViewIsReady is reset so onRestart skips the
        // foreground message until the new page sends WebReady.
        if (isActive) {
            Logger.d(TAG, "loadUrl - url: $url")
            webViewIsReady = false
            webView?.loadUrl(url)
        }
    }

    /**
     * Public entry point for others to replay a deep link; intents without a data URI are ignored.
     */
    fun triggerDeepLinkEvent(intent: Intent?) {
        Logger.d(TAG, "triggerDeepLinkEvent - intent: $intent")
        if (intent?.data != null) {
            notifierManager?.notifyEvent(EventType.DeepLinkReceived, intent)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Logger.d(TAG, "onNewIntent - intent: $intent")
        if (intent?.data != null) {
            notifierManager?.notifyEvent(EventType.DeepLinkReceived, intent)
        }

        // On Android 12 and above, notification click extras are passed to CleverTap here before
        // the general intent handling runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent!!.extras?.let {
                cleverTapManager.handlePushNotificationClickedEvent(it)
            }
        }

        handleIntent(intent)
    }

    override fun onRestart() {
        super.onRestart()
        // The foreground message is sent only once the web app has reported WebReady, because a
        // page still loading could not handle it.
        if (webViewIsReady) {
            Logger.d(TAG, "onRestart - web view is ready. Calling entered foreground")
            displaySplashAnimation(false)
            jsExecutor.postMessage(EnteredForegroundAppMessage.newMessage())
        }
        else {
            Logger.d(TAG, "onRestart - web view not ready yet")
        }
    }

    /**
     * Only the three event types registered in initViews lead to any action; every other type is
     * ignored.
     */
    override fun onEventReceived(eventType: EventType, data: Any?) {
        Logger.d(logTag, "onEventReceived - eventType: $eventType")

        when (eventType) {
            EventType.AppLoaded -> {
                onAppLoaded()
            }

            EventType.WebReady -> {
                onWebReady(data)
            }

            EventType.DeepLinkReady -> {
                onDeepLinkReady()
            }

            else -> {
            }
        }
    }

    private fun onAppLoaded() {
        Logger.d(logTag, "onAppLoaded")
        // A finished app load cancels the pending offline timeout; this is the only place, apart
        // from onDestroy, that cancels it.
        loadTimeoutHandler.removeCallbacksAndMessages(null)
        displaySplashAnimation(false)
    }

    private fun onDeepLinkReady() {
        isDeepLinkReady = true
    }

    private fun onWebReady(data: Any?) {
        /*
        ~~~~~~~~~~~
        Migration
        ~~~~~~~~~~~
         */
        webViewIsReady = true
        // A non-null value means a transfer finished before this WebReady, so the migration
        // overlay is hidden and the flag cleared for good.
        if (migrationCompleted != null) {
            Logger.d(logTag, "onWebReady - migration happened")

            displayMigrationScreen(false)
            migrationCompleted = null
        }
        else {
            Logger.d(logTag, "onWebReady")
        }
        /*
        ~~~~~~~~~~~
        End of Migration
        ~~~~~~~~~~~
         */

        val appVersion = (data as? JSONObject)?.optString("appVersion")?.let {
            // Only a version that passes semantic version validation is kept; a missing or
            // malformed appVersion is stored as null.
            if (Utils.validateSemanticVersion(it)) {
                it
            }
            else {
                null
            }
        }

        Logger.d(logTag, "local_web_app_version $appVersion")

        // The local version saved here is what isUpdateAvailable later compares against the live
        // version.
        AppConfig.setLocalWebAppVersion(this, appVersion)

        validateWebAppVersion(appVersion)
    }

    private fun validateWebAppVersion(version: String?) {
        val liveWebAppVersion = AppConfig.getLiveWebAppVersion(this)
        if (liveWebAppVersion != null) {
            // Nothing is checked until a live version has been stored; a null local version
            // against a stored live version counts as a mismatch.
            val mismatch = version != liveWebAppVersion

            // Consecutive mismatches are counted across launches, and a match resets the count to
            // 0.
            val newMismatchCount =
                if (mismatch) {
                    AppConfig.getWebAppVersionMismatchCount(this) + 1
                }
                else {
                    0
                }

            if (mismatch) {
                // With a limit of 10, Crashlytics gets a report only when the new count is 9;
                // every mismatch is still logged.
                val sendToCrashLytics = newMismatchCount == LOG_RETRY_ATTEMPT_LIMIT_AFTER_WEB_APP_VERSION_MISMATCH - 1

                val errorMessage = "Web app version mismatch.\nLive version: $liveWebAppVersion.\nLocal version: $version"
                reportLoadWebAppError(errorMessage, sendToCrashLytics)
            }

            // Counts of 10 or more are not saved, so the stored count stays at 9 and later
            // mismatches compute 10, which means the Crashlytics report fires once per run of
            // mismatches.
            if (newMismatchCount < LOG_RETRY_ATTEMPT_LIMIT_AFTER_WEB_APP_VERSION_MISMATCH) {
                AppConfig.setWebAppVersionMismatchCount(this, newMismatchCount)
            }
        }
    }

    private fun reportLoadWebAppError(message: String, reportToCrashlytics: Boolean = true){
        // ETag and Last-Modified come from the last main-frame response seen in
        // shouldInterceptRequest, with "N/A" used for any value that was never stored.
        val eTag = AppConfig.getWebAppETag(this)
        val lastModified = AppConfig.getWebAppLastModified(this)
        val errorMessage = "$message.\nETag: ${eTag ?: "N/A"}.\nLast-modified: ${lastModified ?: "N/A"}."

        if (reportToCrashlytics) {
            FirebaseCrashlytics.getInstance().recordException(Exception(errorMessage))
        }

        Logger.d(logTag, errorMessage)
    }

    override fun onResume() {
        super.onResume()
        // The WebView resumes after the activity and pauses before it, so its timers and
        // JavaScript run only while the activity is in the foreground.
        webView?.onResume()
    }

    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // The timeout is cancelled first, so it cannot fire against a WebView that is being torn
        // down.
        loadTimeoutHandler.removeCallbacksAndMessages(null)
        notifierManager?.onDestroy()

        bridgeInManager.onDestroy()

        baseDataManager?.onDestroy()

        androidIAPManager?.onDestroy()

        samsungIAPManager?.onDestroy()

        samsungHealthManager?.onDestroy()

        scanOrSnapFoodManager?.onDestroy()

        speechToTextManager?.onDestroy()

        hapticFeedbackManager?.onDestroy()

        webFileUploadManager?.onDestroy()

        fitbitManager?.onDestroy()

        garminManager?.onDestroy()

        ketoMojoManager?.onDestroy()

        googleManager?.onDestroy()

        appleManager?.onDestroy()

        linkActionManager?.onDestroy()

        firebaseCloudMessagingManager?.onDestroy()

        firebaseDynamicLinkManager?.onDestroy()

        leanplumDynamicLinkManager?.onDestroy()

        firebaseAnalyticsManager?.onDestroy()

        firebaseRemoteConfigManager?.onDestroy()

        authTransferManager?.onDestroy()

        uiManager?.onDestroy()

        appNotificationManager.onDestroy()

        appShortcutManager?.onDestroy()

        healthConnectManager.onDestroy()

        remindersManager?.onDestroy()

        healthConnectManager?.onDestroy()

        // Unregistering after the managers shut down means no event can reach this activity once
        // teardown has started.
        notifierManager?.unregisterObserverFromAll(this)

        cleverTapManager.onDestroy()

        // The WebView is destroyed after the managers, since some of them may still use it while
        // shutting down.
        destroyWebView()

        super.onDestroy()
    }

    private fun destroyWebView() {
        Logger.d(TAG, "destroyWebView - webView: $webView")
        // The WebView is detached from its parent before destroy; if it has no parent the cast
        // throws, and the empty catch absorbs that.
        try {
            (webView?.parent as ViewGroup).removeView(webView)
        }
        catch (e: Exception) {
        }

        try {
            webView?.removeAllViews()
        }
        catch (e: Exception) {
        }

        // Clearing the static field means later callers see null rather than a destroyed WebView.
        webView?.destroy()
        webView = null
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Logger.d(TAG, "onWindowFocusChanged - hasFocus: $hasFocus")
        // Each time the window regains focus it is checked for a missing or blank page, which
        // covers a load that never started or was lost.
        if (hasFocus && isActive) {
            androidIAPManager?.onWindowFocusChanged()
            // Treats a null URL, an empty URL, the literal text "null" and about:blank as having
            // no page loaded.
            if (webView?.url.isNullOrEmpty() || webView?.url == "null" || webView?.url == BLANK_URL) {
                val url = webView
                    ?.context
                    ?.let { AppConfig.resolveWebAppUrl(it) }
                    ?: return

                loadUrl(url)
            }
        }
    }

    override fun onSubscriptionEndsDetected(subscriptionEndsDate: String?) {
        Logger.d(TAG, "onSubscriptionEndsDetected - subscriptionEndsDate: $subscriptionEndsDate")
        // The notice is sent after 5000 ms and only if the activity is still active then, so it is
        // dropped when the activity has gone away.
        handler.postDelayed(
            {
                if (isActive) {
                    jsExecutor.notifySubscriptionEnds(subscriptionEndsDate)
                }
            },
            5000L
        )
    }

    override fun onSubscriptionEnded() {
        Logger.d(TAG, "onSubscriptionEnded")
        if (isActive) {
            jsExecutor.notifySubscriptionEnded()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        notifierManager?.notifyEvent(
            EventType.ActivityResult,
            ActivityResultData(
                requestCode,
                resultCode,
                data
            )
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Logger.d(
            TAG, "onRequestPermissionsResult - requestCode: "
            + requestCode + ", permissions: " + permissions + ", grantResults: " + grantResults
        )
        scanOrSnapFoodManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)

        webFileUploadManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)

        remindersManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun onBackPressedHandler() {
        // The callback registered with this activity as owner takes back presses away from the
        // default finish behavior.
        onBackPressedDispatcher.addCallback(this) {
            Logger.d(TAG, "onBackPressedHandler - backButtonCount: $backButtonCount")
            handleBackPress()
        }
    }

    private fun handleBackPress() {
        webView?.let {
            // When the web view has history, back goes back a page and the exit counter resets.
            if (it.canGoBack()) {
                it.goBack()
                backButtonCount = 0
                return
            }
        }

        // With no history, the first press shows a hint and the second press exits; the counter
        // stays armed until a back navigation inside the web view resets it.
        if (backButtonCount > 0) {
            finish()
            return
        }

        Toast.makeText(
            this,
            R.string.main_back_button,
            Toast.LENGTH_SHORT
        )
            .show()

        backButtonCount += 1
    }

    /**
     * Defines how every load behaves: navigation filtering, main-frame interception that records
     * cache headers, redirecting off-host pages, and recovery when the renderer is lost.
     */
    private val webViewClient = object : WebViewClient() {

        override fun onReceivedHttpAuthRequest(
            view: WebView?,
            handler: HttpAuthHandler?,
            host: String?,
            realm: String?
        ) {
            // Answers every HTTP auth challenge, for any host or realm, with the same fixed
            // credentials.
            handler?.proceed("cm.production", "WEB_AUTH_PASSWORD_PLACEHOLDER")
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Logger.d(TAG, "onPageStarted - url: $url")
        }

        override fun onPageFinished(view: WebView?, url: String) {
            super.onPageFinished(view, url)
            Logger.d(TAG, "onPageFinished - url: $url")
            // Uri.parse gives a null host for URLs such as about:blank, and those are left alone.
            val hostName = Uri.parse(url).host

            // A finished page whose host differs from the web app's base host makes the app load
            // its own URL instead.
            if (isActive && hostName != null && view != null && hostName != AppConfig.getWebAppBaseHost(view.context)) {
                Logger.d(
                    TAG,
                    "onPageFinished - this page is not recognized. We'll redirect to our web app - " +
                        " not recognized url: $url"
                )

                // The reload is posted to run after the current callback, rather than started from
                // inside onPageFinished.
                webView?.post {
                    AppConfig.resolveWebAppUrl(view.context)?.let { loadUrl(it) }
                }
            }
        }

        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
            Logger.d(TAG, "onLoadResource - url: $url")
        }


        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            // WebView calls this method off the UI thread; only main-frame requests that have a
            // URL are fetched here, and every other request takes the default path.
            if (request == null) return super.shouldInterceptRequest(view, request as WebResourceRequest?)
            val url = request.url?.toString() ?: return super.shouldInterceptRequest(view, request)
            if (!request.isForMainFrame) return super.shouldInterceptRequest(view, request)

            Logger.d(TAG, "intercept_request ${request.method} ${request.url}")

            try {
                // The page is fetched by hand so its ETag and Last-Modified headers can be stored
                // for error reports; caching is turned off for this fetch.
                val urlConnection = URL(url).openConnection() as HttpURLConnection

                urlConnection.useCaches = false
                urlConnection.doInput = true
                // Reading responseCode performs the request, and it throws IOException when the
                // connection fails.
                val status = urlConnection.responseCode
                val etag = urlConnection.getHeaderField("Etag")
                val lastModified = urlConnection.getHeaderField("Last-Modified")

                Logger.d(TAG, "ETag: $etag; Last-Modified: $lastModified")
                // Each main-frame load replaces the stored values, including with null when a
                // header is missing.
                AppConfig.setWebAppETag(this@MainActivity, etag)
                AppConfig.setWebAppLastModified(this@MainActivity, lastModified)

                // The MIME type is always text/html; "text/html; charset=ISO-8859-1" gives
                // ISO-8859-1, and a content type with no charset falls back to utf-8.
                return WebResourceResponse(
                    "text/html",
                    urlConnection.contentType?.substringAfter("charset=", "")?.ifEmpty { null } ?: "utf-8",
                    status,
                    // HTTP/2 has no reason phrase and WebResourceResponse refuses an empty one, so
                    // the status code stands in for it.
                    urlConnection.responseMessage?.ifEmpty { null } ?: status.toString(),
                    cloneHttpURLConnectionHeaders(urlConnection),
                    urlConnection.inputStream,
                )
            }
            catch (e: IOException) {
                // When the manual fetch fails, the request goes back to the WebView's own loading.
                return super.shouldInterceptRequest(view, request)
            }
        }


        private fun cloneHttpURLConnectionHeaders(
            connection: HttpURLConnection
        ): Map<String?, String?> {
            // Multiple values of one header are joined with ";"; the HttpURLConnection status
            // line, which has a null key, is kept under a null key.
            return connection.headerFields
                .map { entry ->
                    entry.key to entry.value.joinToString(";")
                }
                .toMap()
                .toMutableMap()
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            val uri = request?.url
            Logger.d(TAG, "shouldOverrideUrlLoading - uri: $uri")
            // A request with no URL is reported as handled, so nothing loads.
            if (uri == null) {
                return true
            }
            val uriHost = if (uri.host != null) {
                // The regex strips every label except the last two, so "app.example.com" becomes
                // "example.com", to match against the sanitized base host.
                uri.host?.replace(Regex(".*\\.(?=.*\\.)"), "")
            }
            else ""
            val uriScheme = uri.scheme
            // The && terms group first, so the URL opens outside the app either when the activity
            // is active and the scheme is http, or when the reduced host differs from the
            // sanitized base host, whatever isActive is.
            if (
                isActive
                && uriScheme != null
                && uriScheme == "http"
                || !uriHost.toString().equals(
                    AppConfig.getWebAppBaseSanitizedHost(webView!!.context)!!,
                    ignoreCase = true
                )
            ) {
                Logger.d(
                    TAG,
                    "shouldOverrideUrlLoading - external url detected - uri: $uri"
                )
                Utils.openExternalUrl(this@MainActivity, uri.toString())
                return true
            }

            Logger.d(TAG, "shouldOverrideUrlLoading - continue loading and do nothing - uri: $uri")
            return false
        }

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            Logger.e(
                TAG,
                ("onReceivedError - errorCode: $errorCode, description: $description" + ", failingUrl: $failingUrl")
            )
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // The newer callback is reduced to the older signature, with errorCode 0 when no error
            // object is given, so both paths log the same way.
            onReceivedError(
                view,
                error?.errorCode ?: 0,
                error?.description.toString(),
                request?.url.toString()
            )
        }

        /**
         * Handles WebView clearing/replacement
         * On Android 8.0+
         */
        override fun onRenderProcessGone(
            view: WebView?,
            detail: RenderProcessGoneDetail?
        ): Boolean {
            Logger.e(
                TAG,
                "onRenderProcessGone - System killed the WebView rendering process to reclaim memory. Recreating..."
            )

            // The splash covers the screen while the WebView is rebuilt; AppLoaded from the new
            // page hides it again.
            displaySplashAnimation(true)

            // Clean up the old one
            destroyWebView()

            // Create and Hook the new One
            webView = WebView(this@MainActivity)
            // The new view goes in at index 0 and fills the layout, so it draws beneath the
            // splash, offline and migration overlays.
            findViewById<ConstraintLayout>(R.id.base_layout).addView(webView, 0, ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

            // Setup the new WebView
            initWebView()
            // Runs the normal load path, so the migration check, connectivity check and timeout
            // all apply to the new view.
            startWebViewLoad()

            // Return true to prevent the default crash behavior
            return true
        }
    }

    fun clearWebViewCache(webMessage: WebMessage? = null) {
        // Posted to the UI thread because callers include the coroutine in loadWebApp and bridge
        // messages, and the WebView must be used on its own thread.
        runOnUiThread {
            Logger.d(TAG, "clearWebViewCache")

            // Deletes the WebView database files from the app's data on top of clearing the view's
            // own cache.
            applicationContext.deleteDatabase("webviewCache.db")
            applicationContext.deleteDatabase("webview.db")

            webView?.clearCache(true)
            webView?.clearHistory()
            webView?.clearFormData()
            webView?.clearMatches()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView?.clearSslPreferences()
            }

            // When a bridge message asked for the clear, its completion is reported back through
            // jsExecutor as successful.
            if (webMessage != null) {
                jsExecutor.onMessageCompleted(webMessage, true)
            }
        }
    }

    /**
     * Reloads whatever page is current, on the UI thread; the live update loop calls it after
     * clearing the cache.
     */
    fun reloadWebView() {
        runOnUiThread {
            Logger.d(TAG, "reloadWebView")
            webView?.reload()
        }
    }

    companion object {

        private const val TAG = "MainActivity"

        private const val JS_INTERFACE_NAME = "android"
        /**
         * Public load timeout in milliseconds (60 seconds) used by loadUrlIfConnected.
         */
        const val TIMEOUT_TIME: Long = 60000

        /**
         * Sets the point at which the mismatch count stops growing; the Crashlytics report fires
         * when the count reaches one below this limit.
         */
        private const val LOG_RETRY_ATTEMPT_LIMIT_AFTER_WEB_APP_VERSION_MISMATCH = 10

        /**
         * Shared so bridge and manager code can reach the current WebView; only this class assigns
         * it, and destroyWebView resets it to null.
         */
        @SuppressLint("StaticFieldLeak")
        var webView: WebView? = null
            private set

        /**
         * Compared in onWindowFocusChanged to detect a WebView that has no real page loaded.
         */
        const val BLANK_URL = "about:blank"
    }
}
