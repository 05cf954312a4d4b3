/*
 * The three outcomes the sign-in dialog reports; SignInWithAppleService maps each one onto one
 * callback method.
 */
package com.obsanix.carbmanager.managers.signinwithapple

sealed class SignInWithAppleResult {
    data class Success(val code: String, val idToken: String) : SignInWithAppleResult()
    data class Failure(val error: Throwable) : SignInWithAppleResult()
    object Cancel : SignInWithAppleResult()
}
