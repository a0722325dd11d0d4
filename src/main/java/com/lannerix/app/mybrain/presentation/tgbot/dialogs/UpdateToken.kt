/*
 * Sends a new bot token through the supplied callback and reports progress and outcome in its
 * token-specific Compose state holders; on success it also clears showTokenEdit and passes the
 * health holders to refreshHealth.
 */
package com.lannerix.app.mybrain.presentation.tgbot.dialogs

import androidx.compose.runtime.MutableState
import com.lannerix.app.mybrain.data.api.BackendBotHealthData
import kotlinx.coroutines.CoroutineScope

/**
 * cleanToken is passed to onUpdateToken unchanged with no checks here, so the caller must supply the
 * token in its final form.
 */
internal suspend fun updateToken(
    onUpdateToken: suspend (String) -> Result<Unit>,
    cleanToken: String,
    isUpdatingToken: MutableState<Boolean>,
    tokenUpdateFeedback: MutableState<String?>,
    isTokenUpdateError: MutableState<Boolean>,
    showTokenEdit: MutableState<Boolean>,
    scope: CoroutineScope,
    onFetchHealth: suspend () -> Result<BackendBotHealthData>,
    isHealthLoading: MutableState<Boolean>,
    healthError: MutableState<String?>,
    liveHealth: MutableState<BackendBotHealthData?>
) {
    // The updating flag is raised and earlier feedback cleared before the suspending call, so an
    // old message does not linger during it.
    isUpdatingToken.value = true
    tokenUpdateFeedback.value = null
    // showTokenEdit is left unchanged on failure; a null exception message falls back to fixed
    // text.
    onUpdateToken(cleanToken).fold(
        onSuccess = {
            isUpdatingToken.value = false
            isTokenUpdateError.value = false
            tokenUpdateFeedback.value = "Token updated successfully"
            showTokenEdit.value = false
            refreshHealth(scope, onFetchHealth, isHealthLoading, healthError, liveHealth)
        },
        onFailure = {
            isUpdatingToken.value = false
            isTokenUpdateError.value = true
            tokenUpdateFeedback.value = it.message ?: "Failed to update token"
        }
    )
}
