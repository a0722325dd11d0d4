package com.lannerix.app.mybrain.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TgBotBackendService.listBots(token: String): Result<List<BackendBotData>> = withContext(Dispatchers.IO) {
    try {
        val rawResponse = makeHttpRequest("GET", "/bots", authToken = token)
        val parsed = jsonHelper.decodeFromString<BackendApiResponse<List<BackendBotData>>>(rawResponse)

        // The success flag is not checked here. A missing data field gives an empty list rather
        // than a failure.
        Result.success(parsed.data ?: emptyList())
    } catch (e: Exception) {
        Result.failure(e)
    }
}
