/*
 * Stops one bot by POSTing to its stop path on the IO dispatcher; any thrown exception becomes a
 * failed Result.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TgBotBackendService.stopBot(botId: String, token: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            makeHttpRequest("POST", "/bots/$botId/stop", null, token)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
