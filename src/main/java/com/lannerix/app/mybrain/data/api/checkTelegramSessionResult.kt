/*
 * Looks up a Telegram login session by id with a GET that carries no auth token, and unwraps the
 * decoded status. Any exception thrown during the request or decoding is returned as a failure
 * instead of being propagated.
 */
package com.lannerix.app.mybrain.data.api

/**
 * Check the status of a Telegram login session
 */
suspend fun checkTelegramSessionResult(sessionId: String): Result<TelegramSessionStatus> {
    return try {
        val res = TgBotBackendService.makeHttpRequest("GET", "/auth/telegram/session/$sessionId")
        val parsed = TgBotBackendService.jsonHelper.decodeFromString(
            BackendApiResponse.serializer(TelegramSessionStatus.serializer()), res
        )
        // A true success flag with null data still counts as a failure.
        if (parsed.success && parsed.data != null) {
            Result.success(parsed.data)
        } else {
            Result.failure(Exception(parsed.message.ifBlank { "Failed to check session status" }))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
