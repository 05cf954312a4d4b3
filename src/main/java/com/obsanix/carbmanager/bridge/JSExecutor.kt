/*
 * Runs JavaScript in MainActivity's WebView, either as a given string or as a raw resource whose
 * <<key>> placeholders are replaced with values. setup must supply a Context before any
 * resource-based call, because the scripts are loaded through it.
 */
package com.obsanix.carbmanager.bridge

import android.content.Context
import android.webkit.ValueCallback
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.Utils

/**
 * Responsible for executing javascript in the WebView context.
 */
abstract class JSExecutor {

    companion object {
        private const val TAG_OPEN = "<<"
        private const val TAG_CLOSE = ">>"
        private const val TAG = "JSExecutor"
    }

    lateinit var context: Context;
    
    fun setup(context: Context) {
        Logger.d(TAG, "setup")
        this.context = context
    }

    @JvmOverloads
    fun executeJS(js: String, resultCallback: ValueCallback<String>? = null) {
        // With no WebView, the script is dropped and the callback never runs. The second check
        // covers a WebView cleared before the posted task runs.
        if(null != MainActivity.webView) {
            MainActivity.webView!!.post {
                if (null != MainActivity.webView) {
                    Logger.v(TAG, "executeJS - js: $js")

                    MainActivity.webView!!.evaluateJavascript(js) { result ->
                        Logger.d(TAG, "executeJS.onCallback - result: $result. for js: $js")
                        resultCallback?.onReceiveValue(result)
                    }
                }
            }
        }
    }

    fun executeJS(jsResId: Int) {
        executeJSWithCallback(jsResId, null)
    }

    fun executeJSWithCallback(jsResId: Int, resultCallback: ValueCallback<String>? ) {
        executeJS(Utils.loadFromRaw(context, jsResId), resultCallback)
    }

    fun executeJS(jsResId: Int, key: String, value: String?) {
        val js = Utils.loadFromRaw(context, jsResId)
                .replace(TAG_OPEN + key + TAG_CLOSE, value!!.replace("'","\u2019"))
        executeJS(js)
    }

    fun executeJS(jsResId: Int, params: HashMap<String, String?>) {
        var js = Utils.loadFromRaw(context, jsResId)
        for ((key, value) in params) {
            // This overload inserts the values unchanged, without the apostrophe swap, and each
            // value must be non-null.
            js = js.replace(TAG_OPEN + key + TAG_CLOSE, value!!)
        }
        executeJS(js)
    }
}
