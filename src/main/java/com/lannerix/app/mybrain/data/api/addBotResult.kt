/*
 * Registers a bot token with the backend by POSTing a JSON body to /bots with the user's auth
 * token, then decodes the wrapped response into BackendBotData.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.serialization.json.JsonPrimitive

/**
 * Register Telegram bot token
 */
suspend fun addBotResult(
    displayName: String?,
    botToken: String,
    token: String
): Result<BackendBotData> {
    return try {
        // Values are JSON-encoded so quotes or backslashes cannot break the body
        val nameParam = displayName?.let { ",\"name\":${JsonPrimitive(it)}" } ?: ""
        val body = """{"token":${JsonPrimitive(botToken.trim())},"default_locale":"en"$nameParam}"""
        val res = TgBotBackendService.makeHttpRequest("POST", "/bots", body, token)
        val parsed = TgBotBackendService.jsonHelper.decodeFromString(
            BackendApiResponse.serializer(BackendBotData.serializer()), res
        )
        if (parsed.success && parsed.data != null) {
            Result.success(parsed.data)
        } else {
            // The server's message is used if it has text, otherwise the fixed fallback.
            Result.failure(Exception(parsed.message.ifBlank { "Failed to register bot" }))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
