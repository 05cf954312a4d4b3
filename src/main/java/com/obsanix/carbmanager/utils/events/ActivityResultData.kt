/*
 * Holds an activity result's request code, result code and optional Intent as mutable fields, and
 * prints them through toString.
 */
package com.obsanix.carbmanager.utils.events

import android.content.Intent

class ActivityResultData(var requestCode: Int, var resultCode: Int, var data: Intent?) {

    override fun toString(): String {
        return "ActivityResultData{" +
                "requestCode=" + requestCode +
                ", resultCode=" + resultCode +
                ", data=" + data +
                '}'
    }
}
