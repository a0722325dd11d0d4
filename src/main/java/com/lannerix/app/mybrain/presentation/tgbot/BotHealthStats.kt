package com.lannerix.app.mybrain.presentation.tgbot

import kotlinx.serialization.Serializable

/**
 * What the last health check reported for a bot.
 */
@Serializable
data class BotHealthStats(
    val status: String = "unknown",
    val telegramConnected: Boolean = false,
    val pendingUpdateCount: Int = 0,
    val lastErrorMessage: String? = null
)
