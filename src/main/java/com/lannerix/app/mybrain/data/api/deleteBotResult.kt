/*
 * Deletes one bot by id. The response is never read, so success just means no exception was
 * thrown.
 */
package com.lannerix.app.mybrain.data.api

/**
 * Delete a bot on the backend
 */
suspend fun deleteBotResult(botId: String, token: String): Result<Unit> {
    return try {
        TgBotBackendService.makeHttpRequest("DELETE", "/bots/$botId", null, token)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
