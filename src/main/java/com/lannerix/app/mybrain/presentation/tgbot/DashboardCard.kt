/*
 * Common frame for dashboard cards: a full-width Material card with outer padding and an inner
 * column that puts the title above the caller's content. The content runs in the column's scope,
 * so its children stack beneath the title with 6 dp gaps.
 */
package com.lannerix.app.mybrain.presentation.tgbot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The frame every dashboard card shares: a titled card across the screen's width. */
@Composable
internal fun DashboardCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Each card has 8 dp of vertical padding above and below, so two stacked cards end up 16 dp
    // apart.
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}
