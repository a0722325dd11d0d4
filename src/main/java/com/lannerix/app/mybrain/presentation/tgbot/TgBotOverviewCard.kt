/*
 * Summarises the active bot, or invites adding one when activeBot is null. Navigation stays with
 * the caller: the card only forwards its two click callbacks to its buttons.
 */
package com.lannerix.app.mybrain.presentation.tgbot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun TgBotOverviewCard(
    activeBot: TgBot?,
    totalBots: Int,
    onAddBotClick: () -> Unit,
    onManageClick: () -> Unit
) {
    DashboardCard("Overview") {
        // Null means nothing is connected, so only an Add Bot button shows and totalBots is not
        // used.
        if (activeBot == null) {
            Text("No bot connected yet")
            Button(onClick = onAddBotClick) { Text("Add Bot") }
        } else {
            Text(activeBot.firstName)
            Text(activeBot.getTelegramLink())
            Text("Token: ${activeBot.getMaskedToken()}")
            Text("Connected bots: $totalBots")
            // Add Bot stays available beside Manage, and both branches call the same
            // onAddBotClick.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onManageClick) { Text("Manage") }
                OutlinedButton(onClick = onAddBotClick) { Text("Add Bot") }
            }
        }
    }
}
