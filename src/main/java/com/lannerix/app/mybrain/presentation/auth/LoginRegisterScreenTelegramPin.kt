/*
 * Sends the typed PIN to the TG-Bot backend. On success it turns the returned status into tokens
 * and a display identity for onAuthSuccess; on failure it stores a message in errorMessage. Both
 * branches clear isVerifyingPin.
 */
package com.lannerix.app.mybrain.presentation.auth

import androidx.compose.runtime.MutableState

import com.lannerix.app.mybrain.data.api.TgBotBackendService

/**
 * Verifies the manually entered PIN against the TG-Bot server and completes authorization.
 */
internal suspend fun verifyTelegramPinAndAuthorize(
    manualPin: MutableState<String>,
    isVerifyingPin: MutableState<Boolean>,
    onAuthSuccess: (name: String, email: String, accessToken: String, refreshToken: String) -> Unit,
    isAuthorized: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    // The PIN is read once before the call, so edits made while the request is in flight don't
    // change what gets verified.
    val pin = manualPin.value
    TgBotBackendService.verifyTelegramPin(pin)
        .onSuccess { status ->
            isVerifyingPin.value = false
            val tokenData = status.toTokenData()
            // A status without token data is treated as a failure: the error is shown and
            // isAuthorized is not set.
            if (tokenData == null) {
                errorMessage.value = "Session could not be validated."
                return@onSuccess
            }
            isAuthorized.value = true
            val user = status.user
            // A blank full_name falls through to the username, then to a fixed label; for example,
            // full_name " " with a null username gives "Telegram User".
            val displayName = user?.full_name?.takeIf { it.isNotBlank() }
                ?: user?.telegram_username
                ?: "Telegram User"
            val userEmail = user?.email ?: "telegram@local"
            onAuthSuccess(displayName, userEmail, tokenData.access_token, tokenData.refresh_token)
        }
        .onFailure {
            isVerifyingPin.value = false
            errorMessage.value = it.message ?: "Invalid or expired PIN code."
        }
}
