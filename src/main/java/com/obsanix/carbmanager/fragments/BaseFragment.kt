/*
 * A base Fragment that logs every lifecycle callback under the subclass's name and takes the
 * shared UI and background thread posters from CMApp in onCreate. Subclasses use isActive to check
 * that the fragment is still attached before touching its activity from callbacks that may arrive
 * late. Subclasses must call through to these overrides to keep the logging and the poster setup.
 */
package com.obsanix.carbmanager.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.techyourchance.threadposter.BackgroundThreadPoster
import com.techyourchance.threadposter.UiThreadPoster
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.utils.Logger

open class BaseFragment : Fragment() {

    /**
     * Both posters stay null until onCreate copies them from CMApp.
     */
    private var uiThreadPoster: UiThreadPoster? = null
    private var backgroundThreadPoster: BackgroundThreadPoster? = null

    /**
     * Uses the runtime class, so a CameraFragment logs under "CameraFragment".
     */
    val logTag : String
        get() = this::class.java.simpleName

    /**
     * True only while a host activity and context exist, the fragment is added and it is not being
     * removed; async callbacks check this before calling requireActivity().
     */
    val isActive: Boolean
        get() = activity != null && context != null && isAdded && !isRemoving

    // region lifecycle
    override fun onAttach(context: Context) {
        super.onAttach(context)
        Logger.i(logTag, "onAttach()")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A non-null bundle means the fragment is being recreated from saved state, not created
        // fresh.
        if (savedInstanceState == null) {
            Logger.i(logTag, "onCreate()")
        } else {
            Logger.i(logTag, "onCreate() - savedInstanceState available")
        }

        backgroundThreadPoster = CMApp.backgroundThreadPoster
        uiThreadPoster = CMApp.uiThreadPoster
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.i(logTag, "onCreateView()")
        // Fragment's default creates no view; subclasses that show UI override this.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.i(logTag, "onViewCreated()")
    }

    override fun onStart() {
        super.onStart()
        Logger.i(logTag, "onStart()")
    }

    override fun onResume() {
        super.onResume()
        Logger.i(logTag, "onResume()")
    }

    /**
     * During teardown, logging happens before super; during setup, it happens after super.
     */
    override fun onPause() {
        Logger.i(logTag, "onPause()")
        super.onPause()
    }

    override fun onStop() {
        Logger.i(logTag, "onStop()")
        super.onStop()
    }

    override fun onDestroyView() {
        Logger.i(logTag, "onDestroyView()")
        super.onDestroyView()
    }

    override fun onDestroy() {
        Logger.i(logTag, "release()")
        super.onDestroy()
    }

    override fun onDetach() {
        Logger.i(logTag, "onDetach()")
        super.onDetach()
    }
    // endregion
}
