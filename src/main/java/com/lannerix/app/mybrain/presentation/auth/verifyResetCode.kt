/*
 * Checks the reset code for the entered e-mail and, on success, stores the returned token for the
 * password reset call.
 */
package com.lannerix.app.mybrain.presentation.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lannerix.app.mybrain.data.api.TgBotBackendService

internal suspend fun verifyResetCode(
    email: MutableState<String>,
    code: MutableState<String>,
    isLoading: MutableState<Boolean>,
    step: MutableIntState,
    errorMessage: MutableState<String>,
    resetToken: MutableState<String>,
    infoMessage: MutableState<String>
) {
    TgBotBackendService.verifyResetCode(email.value, code.value)
        .onSuccess {
            isLoading.value = false
            // The token is stored before switching to step 3, so the new-password step finds it
            // already set.
            resetToken.value = it
            infoMessage.value = "Code verified. Please set your new password."
            step.intValue = 3
        }.onFailure {
            // A failure leaves the step unchanged and does not touch any previously stored reset
            // token.
            isLoading.value = false
            errorMessage.value = it.message ?: "Invalid or expired verification code."
        }
}
