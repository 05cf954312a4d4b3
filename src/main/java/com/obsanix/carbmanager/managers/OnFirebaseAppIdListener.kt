package com.obsanix.carbmanager.managers

import com.google.android.gms.tasks.Task

/**
 * Interface for receiving Firebase App Instance ID callbacks.
 *
 * Provides default implementations for success, failure, and completion callbacks.
 * Implement only the methods needed.
 *
 **/
interface OnFirebaseAppIdListener {
    /**
     * Called after the Firebase App Instance ID call completes.
     *
     * @param task The completed task containing the app instance ID.
     */
    fun onComplete(task: Task<String>) {}
    /**
     * Called if the Firebase App Instance ID call fails.
     *
     * @param e The exception thrown by the failed call.
     */
    fun onFailure(e: Exception) {}

    /**
     * Called when the Firebase App Instance ID call succeeds.
     *
     * @param appInstanceId The retrieved Firebase app instance ID.
     */
    fun onSuccess(appInstanceId: String) {}
}
