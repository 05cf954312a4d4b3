/*
 * Carries a reply code, 200 for success or 500 for failure, plus an optional message; toString
 * derives isSuccessful from the code.
 */
package com.obsanix.carbmanager.bridge

class Status {
    
    companion object {
        const val CODE_SUCCESS = 200
        const val CODE_FAILURE = 500
    }
    
    var code: Int = CODE_SUCCESS
    var message: String? = null
    
    private fun isSuccessful(): Boolean {
        return code == CODE_SUCCESS
    }

    override fun toString(): String {
        return "{ code: $code, isSuccessful: ${isSuccessful()}, message: $message }"
    }
}
