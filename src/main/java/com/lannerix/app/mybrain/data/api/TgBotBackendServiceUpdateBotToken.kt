/*
 * Replaces a bot's token on the backend and returns the bot data decoded from the reply's data
 * field.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun TgBotBackendService.updateBotToken(
    newBotToken: String,
    botId: String,
    token: String
): Result<BackendBotData> {
    return withContext(Dispatchers.IO) {
        try {
            // JsonPrimitive renders the trimmed token as a quoted, escaped JSON string.
            val body = """{"token":${JsonPrimitive(newBotToken.trim())}}"""
            val res = makeHttpRequest("POST", "/bots/$botId/token", body, token)
            val apiResponse = jsonHelper.decodeFromString<BackendApiResponse<BackendBotData>>(res)
            if (apiResponse.success && apiResponse.data != null) {
                Result.success(apiResponse.data)
            } else {
                // A success flag of false or missing data both fail, with a fixed message if the
                // server's is blank.
                Result.failure(Exception(apiResponse.message.ifBlank { "Failed to update bot token" }))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
