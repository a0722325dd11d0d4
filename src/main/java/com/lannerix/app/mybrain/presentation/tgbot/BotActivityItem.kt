/*
 * One bot activity entry; RecentActivityCard reads timestamp as epoch milliseconds.
 */
package com.lannerix.app.mybrain.presentation.tgbot

import kotlinx.serialization.Serializable

@Serializable
data class BotActivityItem(
    val id: String,
    val timestamp: Long,
    val type: String,
    val text: String
)
