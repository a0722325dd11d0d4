/*
 * Lays four dashboard counts out as a two-by-two grid in one DashboardCard, each cell a number
 * over its label.
 */
package com.lannerix.app.mybrain.presentation.tgbot

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun TgMetricsGrid(totalBots: Int, activeBots: Int, totalUsers: Int, messagesSent: Long) {
    DashboardCard("Metrics") {
        Row {
            // weight(1f) on both cells splits each row into equal halves, so the columns line up
            // between the two rows.
            Metric("Total bots", "$totalBots", Modifier.weight(1f))
            Metric("Active bots", "$activeBots", Modifier.weight(1f))
        }
        Row {
            Metric("Users", "$totalUsers", Modifier.weight(1f))
            Metric("Messages sent", "$messagesSent", Modifier.weight(1f))
        }
    }
}

@Composable
private fun Metric(label: String, value: String, modifier: Modifier) {
    // The value sits in the larger headline style above its smaller label.
    Column(modifier) {
        Text(value, style = MaterialTheme.typography.headlineSmall)
        Text(label, style = MaterialTheme.typography.bodySmall)
    }
}
