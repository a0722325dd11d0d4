package com.lannerix.app.mybrain.data.api

import kotlinx.serialization.Serializable

/**
 * A bot as the backend registers it; id is the backend's own id, kept in TgBot.backendId.
 */
@Serializable
data class BackendBotData(
    val id: String,
    val telegram_bot_id: Long = 0L,
    val username: String = "",
    val display_name: String = "",
    val status: String = "active"
)
