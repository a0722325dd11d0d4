/*
 * Shows users against a cap as text and a bar, plus messages sent, in one DashboardCard.
 */
package com.lannerix.app.mybrain.presentation.tgbot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun TgAnalysesCard(totalUsers: Int, maxUsers: Int, messagesSent: Long) {
    DashboardCard("Analyses") {
        Text("Users: $totalUsers / $maxUsers")
        // Fill is the used share of the cap: 125 of 500 gives 0.25, and a cap of 0 gives 0 instead
        // of dividing by zero.
        LinearProgressIndicator(
            progress = { if (maxUsers > 0) totalUsers.toFloat() / maxUsers else 0f },
            modifier = Modifier.fillMaxWidth()
        )
        Text("Messages sent: $messagesSent")
    }
}
