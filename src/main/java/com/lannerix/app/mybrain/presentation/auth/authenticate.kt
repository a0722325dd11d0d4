/*
 * Signs a user in or registers them against the backend, reporting only through Compose state
 * holders. The tab index picks the call, and each outcome clears the loading flag. It then either
 * passes the name, e-mail and both tokens to the success callback, or writes an error message.
 */
package com.lannerix.app.mybrain.presentation.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lannerix.app.mybrain.data.api.TgBotBackendService

internal suspend fun authenticate(
    isLoading: MutableState<Boolean>,
    selectedAuthTab: MutableIntState,
    email: MutableState<String>,
    name: MutableState<String>,
    password: MutableState<String>,
    errorMessage: MutableState<String>,
    onAuthSuccess: (String, String, String, String) -> Unit
) {
    // Index 1 registers; any other index, including 0, takes the login path.
    if (selectedAuthTab.intValue == 1) {
        // A blank name is sent as "Creator", and the success callback repeats that fallback so
        // both agree.
        TgBotBackendService.register(email.value.trim(), password.value, name.value.ifBlank { "Creator" })
            .onSuccess {
                isLoading.value = false
                onAuthSuccess(name.value.ifBlank { "Creator" }, email.value, it.access_token, it.refresh_token)
            }
            .onFailure {
                isLoading.value = false
                errorMessage.value = it.message ?: "Registration failed."
            }
    } else {
        TgBotBackendService.login(email.value.trim(), password.value)
            .onSuccess { tokenObj ->
                isLoading.value = false
                // Display name falls back to the e-mail's local part when the profile has none
                TgBotBackendService.getProfile(tokenObj.access_token)
                    .onSuccess { user ->
                        onAuthSuccess(user.full_name ?: email.value.substringBefore("@"), email.value, tokenObj.access_token, tokenObj.refresh_token)
                    }
                    .onFailure {
                        // A failed profile fetch still completes the login; only the display name
                        // falls back.
                        onAuthSuccess(email.value.substringBefore("@"), email.value, tokenObj.access_token, tokenObj.refresh_token)
                    }
            }
            .onFailure {
                isLoading.value = false
                errorMessage.value = it.message ?: "Invalid email or password."
            }
    }
}
