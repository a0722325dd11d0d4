/*
 * Saves a module's config with a PATCH whose body wraps configJson under "config".
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TgBotBackendService.updateModuleConfig(
    configJson: String,
    botId: String,
    moduleId: String,
    token: String
): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            // configJson is inserted verbatim, so it must already be valid JSON, such as {"a":1}.
            val body = """{"config":$configJson}"""
            makeHttpRequest("PATCH", "/bots/$botId/modules/$moduleId/config", body, token)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
