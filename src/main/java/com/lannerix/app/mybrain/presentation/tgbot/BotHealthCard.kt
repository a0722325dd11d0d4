/*
 * Dashboard card showing the active bot's stored health, with a button to request a new check.
 * Text comes only from the healthStats and isOk already on the TgBot. The check's result is used
 * here only when it fails, so fresh values appear when the caller passes in an updated bot.
 */
package com.lannerix.app.mybrain.presentation.tgbot

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.lannerix.app.mybrain.data.api.BackendBotHealthData
import kotlinx.coroutines.launch

/** Shows the health the last check stored on the bot; a check stores a new one. */
@Composable
fun BotHealthCard(activeBot: TgBot?, onCheckHealth: suspend (TgBot) -> Result<BackendBotHealthData>) {
    DashboardCard("Bot Health") {
        if (activeBot == null) {
            Text("Add a bot to monitor its health")
        } else {
            // The scope and check state exist only while a bot is active, inside the non-null
            // branch.
            val scope = rememberCoroutineScope()
            var isChecking by remember { mutableStateOf(false) }
            // Keyed on the bot's id, so switching bots clears an error left by the previous one,
            // while isChecking is not keyed.
            var checkError by remember(activeBot.id) { mutableStateOf<String?>(null) }
            val stats = activeBot.healthStats
            // Green when isOk holds, otherwise the theme's error colour.
            Text(
                if (activeBot.isOk) "Healthy" else "Needs attention",
                color = if (activeBot.isOk) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error
            )
            Text("Status: ${stats.status}")
            Text("Telegram: ${if (stats.telegramConnected) "connected" else "not connected"}")
            Text("Pending updates: ${stats.pendingUpdateCount}")
            // The last-error line appears only when the stored stats carry a message.
            stats.lastErrorMessage?.let { Text("Last error: $it") }
            checkError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                enabled = !isChecking,
                onClick = {
                    isChecking = true
                    checkError = null
                    scope.launch {
                        // A successful result is not read here; a failure shows its message, or a
                        // fallback text when the message is null.
                        onCheckHealth(activeBot).onFailure { checkError = it.message ?: "Health check failed" }
                        // Reset after either outcome so the button is enabled again.
                        isChecking = false
                    }
                }
            ) { Text(if (isChecking) "Checking..." else "Check Health") }
        }
    }
}
