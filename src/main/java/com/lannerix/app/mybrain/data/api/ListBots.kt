package com.lannerix.app.mybrain.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TgBotBackendService.listBots(token: String): Result<List<BackendBotData>> = withContext(Dispatchers.IO) {
    try {
        val rawResponse = makeHttpRequest("GET", "/bots", authToken = token)
        val parsed = jsonHelper.decodeFromString<BackendApiResponse<List<BackendBotData>>>(rawResponse)

        // A refusal becomes a failure with the server's message. On success a missing data field
        // gives an empty list rather than a failure.
        if (parsed.success) {
            Result.success(parsed.data ?: emptyList())
        } else {
            Result.failure(Exception(parsed.message.ifBlank { "Listing of bots failed" }))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
