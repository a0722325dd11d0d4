/*
 * Activates one bot with a POST to its activate path; the reply text is ignored, and any exception
 * becomes a failed Result.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TgBotBackendService.syncBotWebhook(botId: String, token: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            makeHttpRequest("POST", "/bots/$botId/activate", null, token)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
