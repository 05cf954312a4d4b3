/*
 * Keeps one lazily built BridgeOutManager that, when constructed, takes the shared
 * CarbWebJSExecutor instance as its jsExecutor. Reading instance creates the object on first
 * access, so callers get a non-null value despite the nullable type.
 */
package com.obsanix.carbmanager.bridge

import android.annotation.SuppressLint
import com.obsanix.carbmanager.managers.BaseManager

/**
 * Manages all the calls made to javascript
 */
class BridgeOutManager : BaseManager() {

    var jsExecutor: CarbWebJSExecutor

    // ----------------------------------------------------------------------------------------------------------------
    // region Singleton
    // ----------------------------------------------------------------------------------------------------------------

    // Singleton static members
    companion object {
        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        var instance: BridgeOutManager? = null
            get() {
                // The first read builds the manager and later reads return the same object; the
                // private setter keeps outside code from replacing it.
                if (null == field) {
                    field = BridgeOutManager()
                }
                return field
            }
            private set

    }

    init {
        jsExecutor = CarbWebJSExecutor.instance
    }

    // ----------------------------------------------------------------------------------------------------------------
    // endregion
    // ----------------------------------------------------------------------------------------------------------------
    
}
