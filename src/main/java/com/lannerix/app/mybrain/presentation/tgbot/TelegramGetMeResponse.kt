package com.lannerix.app.mybrain.presentation.tgbot

import kotlinx.serialization.Serializable

/**
 * Telegram Bot API answer to getMe: ok with the bot as result, or ok=false with a description.
 */
@Serializable
data class TelegramGetMeResponse(
    val ok: Boolean,
    val result: TelegramBotUser? = null,
    val description: String? = null
)

@Serializable
data class TelegramBotUser(
    val id: Long,
    val first_name: String,
    val username: String? = null,
    val can_join_groups: Boolean? = null,
    val can_read_all_group_messages: Boolean? = null,
    val supports_inline_queries: Boolean? = null
)
