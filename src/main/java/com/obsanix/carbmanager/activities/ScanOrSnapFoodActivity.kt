/*
 * Hosts a screen that either scans a code or takes a photo of food, driven by a WebMessage passed
 * as an intent extra. The message's "defaultAction" picks which fragment fills the main frame
 * first, and "disableToggle" decides whether the user may switch between the two with a segmented
 * button. The result starts as canceled; the EXTRA_RESULT constants name the keys a returned
 * Intent carries for a picture string, a scanned code or an error. Each switch replaces the
 * current fragment, so only one of the two is shown at a time.
 */
package com.obsanix.carbmanager.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup
import com.obsanix.carbmanager.R
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.fragments.CameraFragment
import com.obsanix.carbmanager.fragments.ScannerFragment
import com.obsanix.carbmanager.utils.Logger

class ScanOrSnapFoodActivity : BaseActivity() {

    companion object {
        const val EXTRA_PARAM_MESSAGE = "EXTRA_PARAM_MESSAGE"
        const val EXTRA_RESULT_PICTURE_STRING = "picture_string"
        const val EXTRA_RESULT_SCANNED_CODE = "scanned_code"
        const val EXTRA_ERROR = "result_error"
        private const val ACTION_SCAN = "scan"
        private const val ACTION_SNAP = "snap"
        private const val POSITION_SCAN = 0
        private const val POSITION_SNAP = 1

        @JvmStatic
        fun startActivityForResult(activity: Activity, message: WebMessage?, requestCode: Int) {
            message?.apply {
                val intent = Intent(activity, ScanOrSnapFoodActivity::class.java).apply {
                    putExtra(EXTRA_PARAM_MESSAGE, message)
                }
                activity.startActivityForResult(intent, requestCode)
            }
        }
    }

    var message: WebMessage? = null
    private var scanSnapSegmentedButtonGroup: SegmentedButtonGroup? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_or_snap)
        scanSnapSegmentedButtonGroup = findViewById(R.id.scan_snap_segmented_button_group)
        // Setting canceled up front means leaving by back or any path that never sets a result
        // reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED)

        // handle message
        message = intent.getParcelableExtra(EXTRA_PARAM_MESSAGE)

        // whether to show scan or snap
        val defaultAction = message!!.getDataString("defaultAction")
        val disableToggle = message!!.getDataBoolean("disableToggle")

        Logger.i(logTag, "onInitViews() - defaultAction: $defaultAction, disableToggle: $disableToggle")

        // Any other defaultAction, including null, shows no fragment until the user picks one with
        // the toggle.
        if (defaultAction == ACTION_SCAN) {
            // Passing false applies the position without animation.
            scanSnapSegmentedButtonGroup?.setPosition(POSITION_SCAN, false)
            showScanFood()
        } else if (defaultAction == ACTION_SNAP) {
            scanSnapSegmentedButtonGroup?.setPosition(POSITION_SNAP, false)
            showSnapFood()
        }

        // whether to show the toggle
        if (!disableToggle) {
            scanSnapSegmentedButtonGroup!!.visibility = View.VISIBLE
            scanSnapSegmentedButtonGroup!!.setOnPositionChangedListener { position ->
                Logger.i(logTag, "onPositionChanged() - position: $position")

                // Any position other than 0 shows the camera, so an unexpected index falls back to
                // snapping.
                when (position) {
                    POSITION_SCAN -> showScanFood()
                    else -> showSnapFood()
                }
            }
        } else {
            scanSnapSegmentedButtonGroup!!.visibility = View.GONE
        }
    }

    private fun showSnapFood() {
        // Skipping the transaction once the activity is finishing avoids committing fragments into
        // an activity that is going away.
        if (isActive) {
            Logger.i(logTag, "showSnapFood()")
            val fragment = CameraFragment.newInstance()
            // commitAllowingStateLoss lets a toggle that arrives after state is saved still swap
            // fragments instead of throwing, at the cost of that change being lost on restore.
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.main_frame, fragment)
                    .commitAllowingStateLoss()
        }
    }

    /**
     * Mirrors showSnapFood with the scanner fragment; both replace the same container, so the
     * previous fragment is removed.
     */
    private fun showScanFood() {
        if (isActive) {
            Logger.i(logTag, "showScanFood()")
            val fragment = ScannerFragment.newInstance()
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.main_frame, fragment)
                    .commitAllowingStateLoss()
        }
    }
}
