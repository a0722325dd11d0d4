/*
 * Starts the bot through the given callback and reflects busy, message and error state in Compose
 * holders; the health refresh is requested only after a successful start.
 */
package com.lannerix.app.mybrain.presentation.tgbot.dialogs

import androidx.compose.runtime.MutableState
import com.lannerix.app.mybrain.data.api.BackendBotHealthData
import kotlinx.coroutines.CoroutineScope

internal suspend fun startBot(
    onStartBot: suspend () -> Result<Unit>,
    isOperating: MutableState<Boolean>,
    actionFeedback: MutableState<String?>,
    isActionError: MutableState<Boolean>,
    scope: CoroutineScope,
    onFetchHealth: suspend () -> Result<BackendBotHealthData>,
    isHealthLoading: MutableState<Boolean>,
    healthError: MutableState<String?>,
    liveHealth: MutableState<BackendBotHealthData?>
) {
    // Busy is raised and old feedback cleared before the suspending call.
    isOperating.value = true
    actionFeedback.value = null
    // isActionError changes only when the call finishes; a failure with no message shows a fixed
    // fallback instead.
    onStartBot().fold(
        onSuccess = {
            isOperating.value = false
            isActionError.value = false
            actionFeedback.value = "Bot started and webhook activated"
            refreshHealth(scope, onFetchHealth, isHealthLoading, healthError, liveHealth)
        },
        onFailure = {
            isOperating.value = false
            isActionError.value = true
            actionFeedback.value = it.message ?: "Start failed"
        }
    )
}
