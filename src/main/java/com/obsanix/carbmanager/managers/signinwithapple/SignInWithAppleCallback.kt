/*
 * Receives one outcome of the Sign in with Apple flow: success, failure or cancel.
 */
package com.obsanix.carbmanager.managers.signinwithapple

interface SignInWithAppleCallback {
    fun onSignInWithAppleSuccess(code: String, idToken: String)
    fun onSignInWithAppleFailure(error: Throwable)
    fun onSignInWithAppleCancel()
}
