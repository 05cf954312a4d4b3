/*
 * Holds an auth-ready result: a success flag and an optional ID token, both mutable and printed by
 * toString.
 */
package com.obsanix.carbmanager.bridge.data

class V6AuthReadyData {

    var isSuccess: Boolean = false
    var idToken: String? = null

    override fun toString(): String {
        return "{ success: $isSuccess, idToken: $idToken}"
    }

    companion object {
        private const val TAG = "V6AuthReadyData"
    }
}
