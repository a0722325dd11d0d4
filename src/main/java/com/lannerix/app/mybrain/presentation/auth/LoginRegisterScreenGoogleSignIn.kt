package com.lannerix.app.mybrain.presentation.auth

import androidx.compose.runtime.MutableState

import com.lannerix.app.mybrain.data.api.TgBotBackendService

/**
 * Handles the result of Google Sign-In: sends the account data and ID token to the
 * TG-Bot backend and reports the outcome.
 */
internal suspend fun handleGoogleSignInResult(
    result: GoogleSignInResult,
    isLoading: MutableState<Boolean>,
    onAuthSuccess: (name: String, email: String, accessToken: String, refreshToken: String) -> Unit,
    errorMessage: MutableState<String>
) {
    val res = TgBotBackendService.loginWithGoogle(result.email, result.displayName, result.idToken)
    // Cleared before either outcome is handled, so the loading state ends on both success and
    // failure.
    isLoading.value = false
    res.onSuccess { tokenData ->
        onAuthSuccess(result.displayName, result.email, tokenData.access_token, tokenData.refresh_token)
    }
    // Failures only set the shown message; a missing exception message falls back to a generic
    // text.
    res.onFailure { error ->
        errorMessage.value = error.message ?: "Google authentication failed on server."
    }
}
