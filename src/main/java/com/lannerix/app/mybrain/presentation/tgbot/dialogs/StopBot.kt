/*
 * Stops the bot through the supplied callback, tracking the operation in caller-owned Compose
 * state holders.
 */
package com.lannerix.app.mybrain.presentation.tgbot.dialogs

import androidx.compose.runtime.MutableState
import com.lannerix.app.mybrain.data.api.BackendBotHealthData
import kotlinx.coroutines.CoroutineScope

internal suspend fun stopBot(
    onStopBot: suspend () -> Result<Unit>,
    isOperating: MutableState<Boolean>,
    actionFeedback: MutableState<String?>,
    isActionError: MutableState<Boolean>,
    scope: CoroutineScope,
    onFetchHealth: suspend () -> Result<BackendBotHealthData>,
    isHealthLoading: MutableState<Boolean>,
    healthError: MutableState<String?>,
    liveHealth: MutableState<BackendBotHealthData?>
) {
    // Raising the busy flag first and clearing feedback keeps a previous result from showing while
    // the stop runs.
    isOperating.value = true
    actionFeedback.value = null
    // The health holders reach refreshHealth only on success; on failure the exception message, or
    // fixed text when it is null, becomes the feedback.
    onStopBot().fold(
        onSuccess = {
            isOperating.value = false
            isActionError.value = false
            actionFeedback.value = "Bot stopped and webhook removed"
            refreshHealth(scope, onFetchHealth, isHealthLoading, healthError, liveHealth)
        },
        onFailure = {
            isOperating.value = false
            isActionError.value = true
            actionFeedback.value = it.message ?: "Stop failed"
        }
    )
}
