/*
 * Starts a Telegram login session by POSTing a fixed user-role body without an auth token, and
 * returns the decoded TelegramSessionData or a failure.
 */
package com.lannerix.app.mybrain.data.api

/**
 * Create a Telegram login session
 */
suspend fun createTelegramSessionResult(): Result<TelegramSessionData> {
    return try {
        // The body is a constant, so unlike the other request builders it needs no JSON escaping.
        val body = """{"role":"user"}"""
        val res = TgBotBackendService.makeHttpRequest("POST", "/auth/telegram/session", body)
        val parsed = TgBotBackendService.jsonHelper.decodeFromString(
            BackendApiResponse.serializer(TelegramSessionData.serializer()), res
        )
        if (parsed.success && parsed.data != null) {
            Result.success(parsed.data)
        } else {
            Result.failure(Exception(parsed.message.ifBlank { "Failed to initiate Telegram login session" }))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
