/*
 * Base receiver that logs the action of each broadcast under the concrete subclass's simple name;
 * subclasses call super to keep the log.
 */
package com.obsanix.carbmanager.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obsanix.carbmanager.utils.Logger

abstract class BaseBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Logger.d(javaClass.simpleName, "onReceive - action: ${intent.action}")
    }
}
