/*
 * Typed getters and setters over Config for the app's persisted settings, each read and written
 * under its own private key: install and version tracking, the web app's versions and cache
 * headers, sign-in state, subscription data and debug overrides. The web app address is resolved
 * in layers. A stored debug URL wins over the base URL resource, and the host and sanitized host
 * check their own stored debug values first and derive from that URL otherwise. The sanitized host
 * keeps only the last two labels, e.g. x.app.example.com and app.example.com both become
 * example.com, while example.com stays unchanged.
 */
package com.obsanix.carbmanager.app

import android.content.Context
import android.net.Uri
import com.obsanix.carbmanager.R
import com.obsanix.carbmanager.utils.Config
import com.obsanix.carbmanager.utils.Utils

/**
 * The app's settings, kept with Config.
 */
class AppConfig {

    companion object {
        private const val APP_FIRST_TIME_INSTALL = "app_first_time_install"
        private const val APP_LAST_VERSION = "app_last_version"
        private const val LIVE_WEB_APP_VERSION = "live_web_app_version"
        private const val LOCAL_WEB_APP_VERSION = "local_web_app_version"
        private const val WEB_APP_VERSION_MISMATCH_COUNT = "web_app_version_mismatch_count"
        private const val WEB_APP_ETAG = "web_app_etag"
        private const val WEB_APP_LAST_MODIFIED = "web_app_last_modified"
        private const val AUTH_USER_ID = "auth_user_id"
        private const val AUTH_TRANSFER_HAS_HAPPENED = "auth_transfer_has_happened"
        private const val USER_PREMIUM = "user_premium"
        private const val SAMSUNG_IAP_TOKEN = "samsung_iap_token"
        private const val SAMSUNG_IAP_SUBSCRIPTION_ENDS = "samsung_iap_subscription_ends"
        private const val DEBUG_WEB_APP_BASE_URL = "debug_web_app_base_url"
        private const val DEBUG_WEB_APP_BASE_HOST = "debug_web_app_base_host"
        private const val DEBUG_WEB_APP_BASE_SANITIZED_HOST = "debug_web_app_base_sanitized_host"

        /**
         * Defaults to true, so a fresh install reads as first time until setAppFirstTimeInstall
         * stores false.
         */
        fun isAppFirstTimeInstall(context: Context) = Config.getBoolean(context, APP_FIRST_TIME_INSTALL, true)

        fun setAppFirstTimeInstall(context: Context, value: Boolean) = Config.set(context, APP_FIRST_TIME_INSTALL, value)

        fun getAppLastVersion(context: Context) = Config.getString(context, APP_LAST_VERSION)

        fun setAppLastVersion(context: Context) = Config.set(context, APP_LAST_VERSION, Utils.getAppVersionName(context))

        /**
         * After setAppLastVersion this stays false until the installed version name changes, so
         * the version should be stored only once the change has been handled, or the difference is
         * not seen again.
         */
        fun isDifferentFromLastVersion(context: Context) = getAppLastVersion(context) != Utils.getAppVersionName(context)

        fun getLiveWebAppVersion(context: Context) = Config.getString(context, LIVE_WEB_APP_VERSION)

        fun setLiveWebAppVersion(context: Context, version: String?) = Config.set(context, LIVE_WEB_APP_VERSION, version)

        fun getLocalWebAppVersion(context: Context) = Config.getString(context, LOCAL_WEB_APP_VERSION)

        fun setLocalWebAppVersion(context: Context, version: String?) = Config.set(context, LOCAL_WEB_APP_VERSION, version)

        fun getWebAppVersionMismatchCount(context: Context) = Config.getInt(context, WEB_APP_VERSION_MISMATCH_COUNT)

        fun setWebAppVersionMismatchCount(context: Context, count: Int) = Config.set(context, WEB_APP_VERSION_MISMATCH_COUNT, count)

        fun getWebAppETag(context: Context) = Config.getString(context, WEB_APP_ETAG)

        fun setWebAppETag(context: Context, eTag: String?) = Config.set(context, WEB_APP_ETAG, eTag)

        fun getWebAppLastModified(context: Context) = Config.getString(context, WEB_APP_LAST_MODIFIED)

        fun setWebAppLastModified(context: Context, lastModified: String?) = Config.set(context, WEB_APP_LAST_MODIFIED, lastModified)

        fun getAuthUserId(context: Context) = Config.getString(context, AUTH_USER_ID)

        fun setAuthUserId(context: Context, userId: String?) = Config.set(context, AUTH_USER_ID, userId)

        fun authTransferHasHappened(context: Context) = Config.getBoolean(context, AUTH_TRANSFER_HAS_HAPPENED)

        fun setAuthTransferHasHappened(context: Context, value: Boolean) = Config.set(context, AUTH_TRANSFER_HAS_HAPPENED, value)

        fun isUserPremiumConfigExists(context: Context) = Config.configExists(context, USER_PREMIUM)

        fun getSamsungIAPToken(context: Context) = Config.getString(context, SAMSUNG_IAP_TOKEN)

        fun setSamsungIAPToken(context: Context, token: String?) = Config.set(context, SAMSUNG_IAP_TOKEN, token)

        fun getSamsungIAPSubscriptionEnds(context: Context) = Config.getLong(context, SAMSUNG_IAP_SUBSCRIPTION_ENDS)

        fun setSamsungIAPSubscriptionEnds(context: Context, subscriptionEnds: Long) = Config.set(context, SAMSUNG_IAP_SUBSCRIPTION_ENDS, subscriptionEnds)

        fun setDebugWebAppBaseUrl(context: Context, url: String?) = Config.set(context, DEBUG_WEB_APP_BASE_URL, url)

        fun setDebugWebAppBaseHost(context: Context, host: String?) = Config.set(context, DEBUG_WEB_APP_BASE_HOST, host)

        fun setDebugWebAppBaseSanitizedHost(context: Context, host: String?) = Config.set(context, DEBUG_WEB_APP_BASE_SANITIZED_HOST, host)

        /**
         * The stored debug URL wins over the web_app_base_url resource; the host getters below
         * derive from this value only when they have no stored override of their own.
         */
        private fun getWebAppBaseUrl(context: Context) =
            Config.getString(context, DEBUG_WEB_APP_BASE_URL) ?: context.getString(R.string.web_app_base_url)

        /**
         * A stored debug host wins; otherwise the host parsed from the base URL, which is null
         * when that URL has no host part. Setting only a debug URL therefore also moves the host,
         * but a stored debug host ignores the URL.
         */
        fun getWebAppBaseHost(context: Context) =
            Config.getString(context, DEBUG_WEB_APP_BASE_HOST) ?: Uri.parse(getWebAppBaseUrl(context)).host

        /**
         * The host without its leading label, as the WebViewClient compares link hosts.
         */
        fun getWebAppBaseSanitizedHost(context: Context) =
            Config.getString(context, DEBUG_WEB_APP_BASE_SANITIZED_HOST)
                ?: getWebAppBaseHost(context)?.replace(Regex(".*\\.(?=.*\\.)"), "")

        fun resolveWebAppUrl(context: Context, route: String? = null): String? {
            val baseUrl = getWebAppBaseUrl(context)
            return if (route == null) baseUrl else baseUrl.removeSuffix("/") + route
        }
    }
}
