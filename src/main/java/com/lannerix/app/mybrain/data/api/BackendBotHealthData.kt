/*
 * Holds one bot's health snapshot for kotlinx.serialization, with snake_case property names that
 * serve directly as the serialized keys.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.serialization.Serializable

/**
 * Six properties have no default and must be present when decoding, while the rest fall back to
 * their defaults when absent.
 */
@Serializable
data class BackendBotHealthData(
    val bot_id: String,
    val username: String,
    val name: String,
    val status: String,
    val is_online: Boolean,
    val telegram_connected: Boolean,
    val webhook_url: String? = null,
    val pending_update_count: Int = 0,
    val last_error_date: Long? = null,
    val last_error_message: String? = null,
    val can_join_groups: Boolean = true
)
