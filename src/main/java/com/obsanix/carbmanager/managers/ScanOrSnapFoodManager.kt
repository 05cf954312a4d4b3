/*
 * Runs the camera food scan or snapshot flow for a web message. openScanOrSnapFoodScreen stores
 * the message, requests camera permission if needed, and launches ScanOrSnapFoodActivity for a
 * result. The permission answer comes back through onRequestPermissionsResult, and the activity
 * result comes back as an ActivityResult event from the notifier manager that setup subscribes to.
 * Each outcome completes the stored message through jsExecutor with a base64 picture, a scanned
 * code or an error text. setup must run first because activity is dereferenced with !!, and a new
 * request replaces a pending one.
 */
package com.obsanix.carbmanager.managers

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.obsanix.carbmanager.R
import com.obsanix.carbmanager.activities.ScanOrSnapFoodActivity
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.data.DataUtils
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.Utils
import com.obsanix.carbmanager.utils.events.ActivityResultData
import com.obsanix.carbmanager.utils.events.EventType
import java.util.Locale
import org.json.JSONException

class ScanOrSnapFoodManager : BaseManager() {

    /**
     * Host activity from setup; it is null after onDestroy, and then the result handlers return
     * without completing any message.
     */
    private var activity: Activity? = null

    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance
    private var trackerManager: TrackerManager = TrackerManager.getInstance()

    /**
     * The request being served. Every completion refers to it, so it must persist across the
     * permission prompt and the activity round trip.
     */
    private var scanOrSnapFoodMessage: WebMessage? = null

    fun setup(activity: Activity?) {
        this.activity = activity

        // Subscribes to activity results, which onEventReceived forwards to onActivityResult.
        CMApp.getNotifierManager().registerObserver(EventType.ActivityResult, this)
    }

    override fun onEventReceived(eventType: EventType, data: Any?) {
        super.onEventReceived(eventType, data)

        if (eventType == EventType.ActivityResult) {
            // The cast assumes ActivityResult events carry ActivityResultData; any other data
            // throws ClassCastException.
            onActivityResult(data as ActivityResultData)
        }
    }

    fun openScanOrSnapFoodScreen(message: WebMessage?) {
        scanOrSnapFoodMessage = message

        // Without camera permission, the message stays stored and the launch moves to
        // onRequestPermissionsResult.
        if (activity!!.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
            return
        }

        ScanOrSnapFoodActivity.startActivityForResult(activity!!, scanOrSnapFoodMessage, SCAN_OR_SNAP_FOOD_REQUEST_CODE)
    }

    /**
     * Handles only answers carrying CAMERA_PERMISSION_REQUEST_CODE. Any denial fails the request;
     * when the system will no longer show a rationale for a denied permission, asking again shows
     * no prompt, so a dialog offers to open the app settings instead.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (activity == null) {
            return
        }
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            var allGranted = true

            // grantResults is read by the same index as permissions, so the two arrays must have
            // the same length.
            for ((index, permission) in permissions.withIndex()) {
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    allGranted = false

                    if (!activity!!.shouldShowRequestPermissionRationale(permission)) {
                        val alertDialogBuilder = AlertDialog.Builder(activity!!)

                        alertDialogBuilder.setTitle(R.string.camera_permissions_instructions_title)
                        alertDialogBuilder.setMessage(R.string.camera_permissions_instructions_description)
                        alertDialogBuilder.setCancelable(true)
                        alertDialogBuilder.setPositiveButton(R.string.action_ok) { _, _ ->
                            Utils.openAppSettingsScreen(activity!!)
                        }
                        alertDialogBuilder.setNegativeButton(R.string.action_cancel, null)

                        alertDialogBuilder.show()
                    }
                }
            }

            // If all are granted, the activity launches with the stored message; otherwise the
            // message fails at once, even while the settings dialog is still open.
            if (allGranted) {
                ScanOrSnapFoodActivity.startActivityForResult(
                    activity!!,
                    scanOrSnapFoodMessage,
                    SCAN_OR_SNAP_FOOD_REQUEST_CODE
                )
            } else {
                jsExecutor.onMessageCompleted(scanOrSnapFoodMessage, false, "The user did not granted permissions")
                return
            }
        }
    }

    /**
     * Handles only SCAN_OR_SNAP_FOOD_REQUEST_CODE. Cancel completes with a cancel error. With
     * RESULT_OK and extras, the error text is checked first, then the picture, then the scanned
     * code, and the first non-null one wins: extras holding both a picture and a code return only
     * the base64 picture. RESULT_OK without intent data, or any other result code, ends in an
     * unknown error.
     */
    private fun onActivityResult(data: ActivityResultData) {
        if (activity == null) {
            return
        }
        Logger.d(logTag,"onActivityResult - data: $data")
        if (data.requestCode == SCAN_OR_SNAP_FOOD_REQUEST_CODE) {
            try {
                if (data.resultCode == Activity.RESULT_CANCELED) {
                    jsExecutor.onMessageCompleted(scanOrSnapFoodMessage,
                            false,
                            "The user canceled the action"
                    )
                    return
                }
                if (data.resultCode == Activity.RESULT_OK && data.data != null) {
                    val extras = (data.data)?.extras
                    if (extras != null) {
                        val resultError = extras.getString(ScanOrSnapFoodActivity.EXTRA_ERROR)
                        val pictureString = extras.getString(ScanOrSnapFoodActivity.EXTRA_RESULT_PICTURE_STRING)
                        val scannedCode = extras.getString(ScanOrSnapFoodActivity.EXTRA_RESULT_SCANNED_CODE)

                        if (resultError != null) {
                            jsExecutor.onMessageCompleted(scanOrSnapFoodMessage, false, resultError)
                            return
                        }

                        if (pictureString != null) {
                            jsExecutor.onMessageCompleted(
                                    scanOrSnapFoodMessage,
                                    DataUtils.newDataWithValue("base64", pictureString)
                            )
                            return
                        }

                        if (scannedCode != null) {
                            processScannedCode(scannedCode)
                            return
                        }

                        // Reached when none of the three extras is present.
                        jsExecutor.onMessageCompleted(scanOrSnapFoodMessage, false, "An error happened receiving the result - everything was null")
                        return
                    }
                    jsExecutor.onMessageCompleted(
                            scanOrSnapFoodMessage,
                            false,
                            "An error happened receiving the result"
                    )
                    return
                }
                jsExecutor.onMessageCompleted(scanOrSnapFoodMessage, false, "An unknown error happened")
                return
            } catch (e: JSONException) {
                jsExecutor.onMessageCompleted(
                        scanOrSnapFoodMessage,
                        false,
                        "An error happened parsing the snap picture"
                )
                return
            }
        }
    }

    /**
     * Compares the trimmed code with a fixed link prefix after lowercasing with Locale.US, so the
     * match ignores case. A matching code is returned as a link id taken from the split pieces;
     * any other code is returned unchanged.
     */
    private fun processScannedCode(scannedCode: String) {
        if (activity == null) {
            return
        }

        // Removes every character up to ' ' from both ends, which covers spaces, tabs and
        // newlines.
        val trimmedCode = scannedCode.trim { it <= ' ' }
        if (trimmedCode.lowercase(Locale.US).startsWith("https://food-links.example")) {
            val urlParts = trimmedCode.split(*charArrayOf())
            val firebaseDynamicLinkId = urlParts.last().split(*charArrayOf()).first()
            jsExecutor.onMessageCompleted(
                    scanOrSnapFoodMessage,
                    DataUtils.newDataWithValue("firebaseDynamicLinkId", firebaseDynamicLinkId)
            )
        } else {
            jsExecutor.onMessageCompleted(scanOrSnapFoodMessage, DataUtils.newDataWithValue("", scannedCode))
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // With activity cleared, later permission answers and activity results are ignored by the
        // null checks.
        this.activity = null
        this.scanOrSnapFoodMessage = null
    }

    companion object {
        private var instance: ScanOrSnapFoodManager? = null

        /**
         * Request codes that tell this manager's permission answer and activity result apart from
         * others.
         */
        const val SCAN_OR_SNAP_FOOD_REQUEST_CODE = 0x29f
        const val CAMERA_PERMISSION_REQUEST_CODE = 0x1C8

        /**
         * Lazily creates one shared instance on the first call and returns it on every later call.
         */
        fun getInstance(): ScanOrSnapFoodManager {
            if (instance == null) {
                instance = ScanOrSnapFoodManager()
            }
            return instance!!
        }
    }
}
