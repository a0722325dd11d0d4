package com.lannerix.app.mybrain.data.api

import kotlinx.serialization.Serializable

/**
 * Telegram session data.
 */
@Serializable
data class TelegramSessionData(
    val session_id: String = "",
    val pin: String = "",
    val bot_username: String = "SampleHelper",
    val deep_link: String = "",
    val expires_in: Int = 300
)
