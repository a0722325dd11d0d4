/*
 * Fetches a bot's health in a coroutine and reports it through Compose states: a loading flag
 * around the call, then the result or an error text.
 */
package com.lannerix.app.mybrain.presentation.tgbot.dialogs

import androidx.compose.runtime.MutableState
import com.lannerix.app.mybrain.data.api.BackendBotHealthData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the bot's live health into liveHealth, or the failure's message into healthError.
 */
internal fun refreshHealth(
    scope: CoroutineScope,
    onFetchHealth: suspend () -> Result<BackendBotHealthData>,
    isHealthLoading: MutableState<Boolean>,
    healthError: MutableState<String?>,
    liveHealth: MutableState<BackendBotHealthData?>
) {
    scope.launch {
        isHealthLoading.value = true
        // A failure leaves the last good liveHealth shown; only the old error is cleared.
        healthError.value = null
        onFetchHealth().fold(
            onSuccess = { liveHealth.value = it },
            onFailure = { healthError.value = it.message ?: "Could not fetch bot health" }
        )
        isHealthLoading.value = false
    }
}
