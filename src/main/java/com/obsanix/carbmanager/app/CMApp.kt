/*
 * Application subclass holding process-wide state in companion fields: the UI and background
 * thread posters, the NotifierManager instance, and the MainActivity registered through
 * setMainActivity, which is null until one is stored. onCreate hands the application to
 * BaseManager, and because it runs before any activity or receiver, managers have a context from
 * the start.
 */
package com.obsanix.carbmanager.app

import android.annotation.SuppressLint
import android.app.Application
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.managers.BaseManager
import com.obsanix.carbmanager.managers.NotifierManager
import com.techyourchance.threadposter.BackgroundThreadPoster
import com.techyourchance.threadposter.UiThreadPoster

/**
 * The application: holds the thread posters, the shared NotifierManager and the current
 * MainActivity, and gives BaseManager its first context.
 */
class CMApp : Application() {

    companion object {
        @JvmField
        var uiThreadPoster = UiThreadPoster()

        @JvmField
        var backgroundThreadPoster = BackgroundThreadPoster()

        @JvmField
        var notifierManager: NotifierManager = NotifierManager.getInstance()

        @SuppressLint("StaticFieldLeak")
        @JvmField
        var mainActivity: MainActivity? = null

        fun getUiThreadPoster() = uiThreadPoster

        fun getNotifierManager() = notifierManager

        fun setMainActivity(activity: MainActivity?) {
            mainActivity = activity
        }
    }

    override fun onCreate() {
        super.onCreate()
        BaseManager.updateContext(this)
    }
}
