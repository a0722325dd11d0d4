/*
 * Submits the e-mail, the reset token from code verification and the new password, the last step
 * of the reset flow.
 */
package com.lannerix.app.mybrain.presentation.auth

import androidx.compose.runtime.MutableState
import com.lannerix.app.mybrain.data.api.TgBotBackendService

internal suspend fun resetPassword(
    email: MutableState<String>,
    resetToken: MutableState<String>,
    newPassword: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    onPasswordResetSuccess: (String) -> Unit
) {
    // Either way the loading flag is cleared; success forwards the returned string to the
    // callback.
    TgBotBackendService.resetPassword(email.value, resetToken.value, newPassword.value)
        .onSuccess {
            isLoading.value = false
            onPasswordResetSuccess(it)
        }.onFailure {
            isLoading.value = false
            errorMessage.value = it.message ?: "Failed to reset password."
        }
}
