package com.obsanix.carbmanager.managers.signinwithapple

/**
 * What the authorization page is asked for. nonce is sent as given (AppleManager hashes it).
 */
data class SignInWithAppleConfiguration(
    val clientId: String,
    val redirectUri: String,
    val nonce: String,
    val scope: String
)
