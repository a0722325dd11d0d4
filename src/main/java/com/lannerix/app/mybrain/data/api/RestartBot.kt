/*
 * Asks the backend to restart one bot. The reply body is ignored, so success means only that the
 * request returned without throwing.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TgBotBackendService.restartBot(botId: String, token: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        makeHttpRequest("POST", "/bots/$botId/restart", authToken = token)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
