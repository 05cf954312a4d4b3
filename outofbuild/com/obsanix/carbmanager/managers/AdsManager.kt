/*
 * Loads and shows a rewarded ad when a web page message asks for one, then reports the outcome
 * back through the JS executor. setup must run first so that showAd has an activity. displayAd
 * stores the message and loads an ad, and once the ad loads it passes control to showAd. The load
 * callback, the full-screen callbacks and the reward listener each report completion, either with
 * a JSON reward object or with false and a reason. onDestroy clears the shared message and
 * activity, so callbacks on the show path that run after it see a null message.
 */
package com.obsanix.carbmanager.managers

import android.app.Activity
import android.webkit.WebView

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.utils.Logger

import org.json.JSONException
import org.json.JSONObject

class AdsManager : BaseManager() {

    companion object {
        private var instance: AdsManager? = null
        /**
         * Creates the instance on the first call and returns that same object on every later call.
         */
        fun getInstance(): AdsManager {
            if (instance == null) instance = AdsManager()
            return instance!!
        }
    }

    private var activity: Activity? = null

    private var mRewardedAd: RewardedAd? = null

    /**
     * Kept in a field so that callbacks running after displayAd returns can still report
     * completion for the request that started the ad.
     */
    private var message: WebMessage? = null

    var jsExecutor = CarbWebJSExecutor.getInstance()

    fun setup(activity: Activity, webView: WebView?){
        this.activity = activity

        // Registration is skipped when no web view is passed.
        webView?.let {
            MobileAds.registerWebView(webView)
        }
    }

    fun displayAd(message: WebMessage) {
        this.message = message
        var adRequest = AdRequest.Builder().build()

        RewardedAd.load(context, "YOUR_REWARDED_AD_UNIT_ID",
            adRequest, object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Logger.d(logTag, adError.message)
                    mRewardedAd = null
                    // Here message is the displayAd parameter captured by the callback, not the
                    // field, so onDestroy does not clear it.
                    jsExecutor.onMessageCompleted(message, false, "Ad failed to load: ${adError.message}")

                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    Logger.d(logTag, "Ad was loaded.")
                    this@AdsManager.mRewardedAd = rewardedAd
                    showAd()
                }
            })
    }

    private fun showAd() {
        // With no activity from setup, nothing is shown and no completion is reported for the
        // message.
        activity?.let { activity ->
            mRewardedAd?.let { ad ->
                ad.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        Logger.d(logTag, "Ad was dismissed.")

                        jsExecutor.onMessageCompleted(message, false, "Ad was dismissed")
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                        // Called when fullscreen content failed to show.
                        Logger.d(logTag, "Ad failed to show.")
                        jsExecutor.onMessageCompleted(message, false, "Ad failed to show: ${adError?.message}")
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        Logger.d(logTag, "Ad showed fullscreen content.")
                        // Drops the stored ad once it is on screen. displayAd loads a new one each
                        // time it is called.
                        mRewardedAd = null
                    }
                }
            }
            // The reward listener sends the success result, and message?.run skips it if the
            // message field has been cleared.
            mRewardedAd?.show(activity) {
                message?.run {
                    var reward = JSONObject()
                    try {
                        reward.put("rewardAmount", it.amount)
                        reward.put("rewardType", it.type)
                    } catch (e: JSONException) {}
                    Logger.d(logTag, "User earned the reward: $reward")
                    jsExecutor.onMessageCompleted(this, reward)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        message = null
        activity = null
    }
}
