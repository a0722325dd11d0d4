/*
 * Shows activity items in the given order as type and text, with a relative time below each; an
 * empty list shows a placeholder.
 */
package com.lannerix.app.mybrain.presentation.tgbot

import android.text.format.DateUtils
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RecentActivityCard(activities: List<BotActivityItem>) {
    DashboardCard("Recent Activity") {
        if (activities.isEmpty()) {
            Text("No recent activity")
        }
        activities.forEach {
            Text("${it.type}: ${it.text}")
            Text(DateUtils.getRelativeTimeSpanString(it.timestamp).toString(), style = MaterialTheme.typography.bodySmall)
        }
    }
}
