/*
 * Sets a bot module's enabled flag by POSTing {"is_enabled":true} or false to its toggle path; any
 * exception becomes a failed Result.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TgBotBackendService.toggleModule(
    enabled: Boolean,
    botId: String,
    moduleId: String,
    token: String
): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            // A Boolean interpolates as a bare JSON literal.
            val body = """{"is_enabled":$enabled}"""
            makeHttpRequest("POST", "/bots/$botId/modules/$moduleId/toggle", body, token)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
