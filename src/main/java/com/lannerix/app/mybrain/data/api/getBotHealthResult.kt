/*
 * Fetches a bot's health with an authenticated GET and unwraps the decoded BackendBotHealthData. A
 * false flag, null data or any exception becomes a failure.
 */
package com.lannerix.app.mybrain.data.api

/**
 * Fetch the health status of a bot
 */
suspend fun getBotHealthResult(botId: String, token: String): Result<BackendBotHealthData> {
    return try {
        val res = TgBotBackendService.makeHttpRequest("GET", "/bots/$botId/health", null, token)
        val parsed = TgBotBackendService.jsonHelper.decodeFromString(
            BackendApiResponse.serializer(BackendBotHealthData.serializer()), res
        )
        if (parsed.success && parsed.data != null) {
            Result.success(parsed.data)
        } else {
            // The server's message is preferred, and only a blank one gets the fixed text.
            Result.failure(Exception(parsed.message.ifBlank { "Could not fetch bot health status" }))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
