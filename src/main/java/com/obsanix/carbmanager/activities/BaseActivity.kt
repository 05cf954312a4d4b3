/*
 * Gives every screen a common base that draws edge to edge, paints coloured scrims behind the
 * status and navigation bars, and logs each lifecycle callback under the subclass's name. onCreate
 * sets up the window first: it adds two zero-height scrim views to the decor view, then an insets
 * listener on the content frame sizes them and pads the content. Subclasses must call
 * super.onCreate before setContentView so this setup is in place. isActive lets subclasses skip UI
 * work once the activity is finishing or destroyed.
 */
package com.obsanix.carbmanager.activities

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.obsanix.carbmanager.R
import com.obsanix.carbmanager.utils.Logger

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Resolves to the runtime subclass name, so a ScanOrSnapFoodActivity logs under
     * "ScanOrSnapFoodActivity" rather than "BaseActivity".
     */
    val logTag: String
        get() = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the system bars; scrim views fill the bar areas
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val decorView = window.decorView as ViewGroup

        // Top-scrim view
        val topScrimInsetsView = View(this).apply {
            setBackgroundColor(ContextCompat.getColor(this@BaseActivity, R.color.custom_theme_color))
        }

        // Bottom-scrim view
        val bottomScrimInsetsView = View(this).apply {
            setBackgroundColor(ContextCompat.getColor(this@BaseActivity, R.color.navigation_bar_scrim_color))
        }

        // Both scrims start at height 0 and stay invisible until the first insets pass gives them
        // the real bar heights.
        decorView.addView(topScrimInsetsView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                Gravity.TOP
        ))

        decorView.addView(bottomScrimInsetsView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                Gravity.BOTTOM
        ))

        // The listener runs on each insets change, such as rotation or the bars showing and
        // hiding, so scrim heights and padding always follow the current bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<FrameLayout>(android.R.id.content)) { v, insets ->
            val systems = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            topScrimInsetsView.layoutParams = topScrimInsetsView.layoutParams.apply {
                height = systems.top
            }
            bottomScrimInsetsView.layoutParams = bottomScrimInsetsView.layoutParams.apply {
                height = systems.bottom
            }

            // Padding the content by the bar insets keeps layouts out from under the bars that the
            // scrims now cover.
            v.updatePadding(
                    left = systems.left,
                    top = systems.top,
                    right = systems.right,
                    bottom = systems.bottom)
            // Insets are returned unconsumed so child views can still react to them.
            insets
        }

        if (savedInstanceState == null) {
            Logger.i(logTag, "onCreate")
        } else {
            Logger.i(logTag, "onCreate - savedInstanceState available")
        }
    }

    /**
     * Teardown callbacks log before calling super and setup callbacks log after it, so each entry
     * marks the point where the activity is still fully alive.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        Logger.i(logTag, "onSaveInstanceState")
        super.onSaveInstanceState(outState)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.i(logTag, "onActivityResult - requestCode: $requestCode, resultCode: $resultCode, data: $data")
    }

    override fun onRestart() {
        super.onRestart()
        Logger.i(logTag, "onRestart")
    }

    override fun onStart() {
        super.onStart()
        Logger.i(logTag, "onStart - intent.data: ${if (intent != null) intent.data else "intent is null"}")
    }

    override fun onResume() {
        super.onResume()
        Logger.i(logTag, "onResume")
    }

    override fun onPause() {
        Logger.i(logTag, "onPause")
        super.onPause()
    }

    override fun onStop() {
        Logger.i(logTag, "onStop")
        super.onStop()
    }

    override fun onDestroy() {
        Logger.i(logTag, "onDestroy")
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        Logger.d(logTag, "onBackPressed")
        super.onBackPressed()
    }

    /**
     * False from the moment finish() is called, not only after onDestroy, so callers stop work
     * early.
     */
    val isActive: Boolean get() = !isDestroyed && !isFinishing
}
