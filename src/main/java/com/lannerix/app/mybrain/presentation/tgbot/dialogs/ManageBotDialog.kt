/*
 * Builds a dialog that reads and changes one bot's server-side state through suspend callbacks
 * returning Result, keeping progress, feedback and health in remembered Compose states. On first
 * show, and again when bot.id changes, refreshHealth fills the health states. Restart, stop, start
 * and token saving each run in the remembered scope through helpers that also receive onGetHealth
 * and the health states. Deletion alone is synchronous: it calls onDeleteBot and then closes the
 * dialog.
 */
package com.lannerix.app.mybrain.presentation.tgbot.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lannerix.app.mybrain.data.api.BackendBotHealthData
import com.lannerix.app.mybrain.presentation.tgbot.TgBot
import kotlinx.coroutines.launch

/** Live health of one bot, its restart, stop and start, a new token, and its removal. */
@Composable
fun ManageBotDialog(
    bot: TgBot,
    onDismiss: () -> Unit,
    onDeleteBot: () -> Unit,
    onRestartBot: suspend () -> Result<Unit>,
    onStopBot: suspend () -> Result<Unit>,
    onStartBot: suspend () -> Result<Unit>,
    onUpdateToken: suspend (String) -> Result<Unit>,
    onGetHealth: suspend () -> Result<BackendBotHealthData>
) {
    // Tied to the dialog's time in composition: leaving composition cancels a running health fetch
    // or bot action.
    val scope = rememberCoroutineScope()
    // Shared by the three action buttons, which are disabled while it is true; nothing in this
    // function sets it, and it is handed to each action helper.
    val isOperating = remember { mutableStateOf(false) }
    // Outcome text for restart, stop and start; isActionError picks its colour in Feedback.
    val actionFeedback = remember { mutableStateOf<String?>(null) }
    val isActionError = remember { mutableStateOf(false) }
    // Written by refreshHealth; the when below decides which of the three is shown.
    val isHealthLoading = remember { mutableStateOf(false) }
    val healthError = remember { mutableStateOf<String?>(null) }
    val liveHealth = remember { mutableStateOf<BackendBotHealthData?>(null) }
    // Token editor states are separate from the action states, so saving a token disables only
    // Save and leaves Restart, Stop and Start usable.
    val showTokenEdit = remember { mutableStateOf(false) }
    val newToken = remember { mutableStateOf("") }
    val isUpdatingToken = remember { mutableStateOf(false) }
    val tokenUpdateFeedback = remember { mutableStateOf<String?>(null) }
    val isTokenUpdateError = remember { mutableStateOf(false) }

    // Keyed on bot.id, so a different bot refetches. The fetch runs in scope rather than in this
    // effect's coroutine, so a key change does not cancel an earlier fetch.
    LaunchedEffect(bot.id) {
        refreshHealth(scope, onGetHealth, isHealthLoading, healthError, liveHealth)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Manage ${bot.firstName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Token: ${bot.getMaskedToken()}")
                // Read once into a local so the null check below smart-casts.
                val health = liveHealth.value
                // Loading wins over error, and error over data. A failed refresh hides older
                // health even though liveHealth still holds it, and before the first fetch starts
                // nothing is shown.
                when {
                    isHealthLoading.value -> Text("Checking live health...")
                    healthError.value != null -> Text("Health: ${healthError.value}", color = MaterialTheme.colorScheme.error)
                    health != null -> {
                        Text("Live status: ${health.status}")
                        Text("Webhook: ${health.webhook_url ?: "not set"}")
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each button launches its helper in scope, so the click returns at once.
                    OutlinedButton(enabled = !isOperating.value, onClick = {
                        scope.launch { restartBot(onRestartBot, isOperating, actionFeedback, isActionError, scope, onGetHealth, isHealthLoading, healthError, liveHealth) }
                    }) { Text("Restart") }
                    OutlinedButton(enabled = !isOperating.value, onClick = {
                        scope.launch { stopBot(onStopBot, isOperating, actionFeedback, isActionError, scope, onGetHealth, isHealthLoading, healthError, liveHealth) }
                    }) { Text("Stop") }
                    OutlinedButton(enabled = !isOperating.value, onClick = {
                        scope.launch { startBot(onStartBot, isOperating, actionFeedback, isActionError, scope, onGetHealth, isHealthLoading, healthError, liveHealth) }
                    }) { Text("Start") }
                }
                Feedback(actionFeedback, isActionError)
                if (showTokenEdit.value) {
                    OutlinedTextField(
                        value = newToken.value,
                        onValueChange = { newToken.value = it },
                        label = { Text("New bot token") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedButton(enabled = !isUpdatingToken.value, onClick = {
                        scope.launch {
                            // Whitespace is trimmed before saving, so a pasted "  abc " is sent as
                            // "abc"; showTokenEdit is passed along as well.
                            updateToken(onUpdateToken, newToken.value.trim(), isUpdatingToken, tokenUpdateFeedback, isTokenUpdateError, showTokenEdit, scope, onGetHealth, isHealthLoading, healthError, liveHealth)
                        }
                    }) { Text("Save token") }
                } else {
                    TextButton(onClick = { showTokenEdit.value = true }) { Text("Update token") }
                }
                Feedback(tokenUpdateFeedback, isTokenUpdateError)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        dismissButton = {
            TextButton(onClick = {
                onDeleteBot()
                onDismiss()
            }) { Text("Delete bot", color = MaterialTheme.colorScheme.error) }
        }
    )
}

/**
 * Shows nothing until a message exists; both feedback lines share this, each coloured by its own
 * error flag.
 */
@Composable
private fun Feedback(message: MutableState<String?>, isError: MutableState<Boolean>) {
    message.value?.let {
        Text(it, color = if (isError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
    }
}
