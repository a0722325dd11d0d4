/*
 * Checks a bot token against the Telegram getMe endpoint and maps the reply to a TgBot. Every
 * error, including network and JSON failures, comes back as a failed Result instead of being
 * thrown.
 */
package com.lannerix.app.mybrain.presentation.main

import com.lannerix.app.mybrain.presentation.tgbot.TelegramGetMeResponse
import com.lannerix.app.mybrain.presentation.tgbot.TgBot

// Telegram Bot API address; runs and tests point it at a local stand-in
var TELEGRAM_API_URL = "https://api.telegram.org"

suspend fun MainViewModel.fetchBotFromTelegram(token: String): Result<TgBot> {
    return try {
        // The trimmed token is used both in the request URL and as the stored apiToken, so stray
        // whitespace from input reaches neither.
        val cleanToken = token.trim()
        val urlString = "$TELEGRAM_API_URL/bot$cleanToken/getMe"
        val url = java.net.URI(urlString).toURL()
        val connection = url.openConnection() as java.net.HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        
        val responseCode = connection.responseCode
        // Non-2xx replies are read from errorStream instead, because Telegram still sends a JSON
        // body whose description is shown below.
        val responseText = if (responseCode in 200..299) {
            connection.inputStream.bufferedReader().use { it.readText() }
        } else {
            connection.errorStream.bufferedReader().use { it.readText() }
        }
        
        val telegramResponse = jsonHelper.decodeFromString<TelegramGetMeResponse>(responseText)
        // A reply with ok true but no result is treated as a failure as well.
        if (telegramResponse.ok && telegramResponse.result != null) {
            val bot = telegramResponse.result
            Result.success(
                TgBot(
                    id = bot.id,
                    firstName = bot.first_name,
                    username = bot.username ?: "",
                    apiToken = cleanToken,
                    canJoinGroups = bot.can_join_groups ?: false,
                    canReadAllGroupMessages = bot.can_read_all_group_messages ?: false,
                    supportsInlineQueries = bot.supports_inline_queries ?: false,
                    userCount = 0,
                    maxUsers = 500,
                    isOk = true,
                    lastChecked = System.currentTimeMillis()
                )
            )
        } else {
            // Telegram's own description is used when present; otherwise the HTTP code goes in the
            // message, e.g. "Invalid bot token or Telegram error (401)".
            Result.failure(Exception(telegramResponse.description ?: "Invalid bot token or Telegram error ($responseCode)"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
