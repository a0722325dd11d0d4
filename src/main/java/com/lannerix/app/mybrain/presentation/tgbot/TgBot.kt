/*
 * Holds a Telegram bot's identity, API token, capability flags, usage counters, health and module
 * settings, and recent activity as one serializable value. Its two helper methods turn the token
 * and username into display strings.
 */
package com.lannerix.app.mybrain.presentation.tgbot

import kotlinx.serialization.Serializable

/**
 * Defaults fill any field not supplied, so usage counters and the activity list hold sample
 * values. Each activity's timestamp is computed from the current time at construction, so those
 * entries stay relative to when the object was built.
 */
@Serializable
data class TgBot(
    val id: Long,
    val firstName: String,
    val username: String,
    val apiToken: String,
    val canJoinGroups: Boolean = false,
    val canReadAllGroupMessages: Boolean = false,
    val supportsInlineQueries: Boolean = false,
    val userCount: Int = 142,
    val maxUsers: Int = 500,
    val messagesSentCount: Long = 1840L,
    val isOnline: Boolean = true,
    val healthStats: BotHealthStats = BotHealthStats(),
    val modulesConfig: TgModulesConfig = TgModulesConfig(),
    val recentActivities: List<BotActivityItem> = listOf(
        BotActivityItem("1", System.currentTimeMillis() - 15 * 60 * 1000, "JOIN", "User @demo_user joined the bot"),
        BotActivityItem("2", System.currentTimeMillis() - 45 * 60 * 1000, "BROADCAST", "Broadcast campaign sent to 85 active users"),
        BotActivityItem("3", System.currentTimeMillis() - 90 * 60 * 1000, "F_SUB", "Channel membership verified for 12 new users"),
        BotActivityItem("4", System.currentTimeMillis() - 3 * 60 * 60 * 1000, "MODULE", "Welcome greeting message updated")
    ),
    val createdAt: Long = 0L,
    val backendId: String = "",
    val isOk: Boolean = false,
    val lastChecked: Long = 0L
) {
    /** Returns the token with only its first 6 and last 4 characters visible. */
    fun getMaskedToken(): String {
        // Tokens of 10 characters or fewer get a fixed mask, so their length is not shown. An
        // 11-character token shows 10 of its characters.
        return if (apiToken.length > 10) {
            "${apiToken.take(6)}...${apiToken.takeLast(4)}"
        } else {
            "******"
        }
    }

    /** Returns a Telegram link for the bot's username, or an empty string if it is blank. */
    fun getTelegramLink(): String {
        return if (username.isNotBlank()) "https://t.me/$username" else ""
    }
}
