/*
 * Restarts the bot via the supplied callback, mirroring progress and outcome into Compose state;
 * only a successful restart passes the health holders to refreshHealth.
 */
package com.lannerix.app.mybrain.presentation.tgbot.dialogs

import androidx.compose.runtime.MutableState
import com.lannerix.app.mybrain.data.api.BackendBotHealthData
import kotlinx.coroutines.CoroutineScope

internal suspend fun restartBot(
    onRestartBot: suspend () -> Result<Unit>,
    isOperating: MutableState<Boolean>,
    actionFeedback: MutableState<String?>,
    isActionError: MutableState<Boolean>,
    scope: CoroutineScope,
    onFetchHealth: suspend () -> Result<BackendBotHealthData>,
    isHealthLoading: MutableState<Boolean>,
    healthError: MutableState<String?>,
    liveHealth: MutableState<BackendBotHealthData?>
) {
    // Set busy and clear earlier feedback before suspending, so no stale message shows during the
    // call.
    isOperating.value = true
    actionFeedback.value = null
    // Both branches drop the busy flag; a null exception message falls back to fixed text.
    onRestartBot().fold(
        onSuccess = {
            isOperating.value = false
            isActionError.value = false
            actionFeedback.value = "Bot restarted and webhook reconnected"
            refreshHealth(scope, onFetchHealth, isHealthLoading, healthError, liveHealth)
        },
        onFailure = {
            isOperating.value = false
            isActionError.value = true
            actionFeedback.value = it.message ?: "Restart failed"
        }
    )
}
