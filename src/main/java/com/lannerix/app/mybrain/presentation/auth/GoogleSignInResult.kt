/*
 * Holds the email, display name and optional ID token from a Google sign-in.
 */
package com.lannerix.app.mybrain.presentation.auth

data class GoogleSignInResult(
    val email: String,
    val displayName: String,
    val idToken: String?
)
