/*
 * Asks the backend to issue a password reset code for the entered e-mail, the first step of the
 * reset flow.
 */
package com.lannerix.app.mybrain.presentation.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lannerix.app.mybrain.data.api.TgBotBackendService

internal suspend fun sendResetCode(
    email: MutableState<String>,
    isLoading: MutableState<Boolean>,
    step: MutableIntState,
    errorMessage: MutableState<String>,
    infoMessage: MutableState<String>
) {
    TgBotBackendService.forgotPassword(email.value)
        .onSuccess {
            isLoading.value = false
            infoMessage.value = it
            // Moving to step 2 only on success keeps the user on the e-mail form after a failure.
            step.intValue = 2
        }.onFailure {
            isLoading.value = false
            errorMessage.value = it.message ?: "Failed to generate reset code."
        }
}
