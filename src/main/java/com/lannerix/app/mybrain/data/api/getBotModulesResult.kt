/*
 * Lists a bot's modules with an authenticated GET, decoding the wrapped response as a list of
 * BackendModuleItem.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.serialization.builtins.ListSerializer

/**
 * Fetch the modules of a bot
 */
suspend fun getBotModulesResult(botId: String, token: String): Result<List<BackendModuleItem>> {
    return try {
        val res = TgBotBackendService.makeHttpRequest("GET", "/bots/$botId/modules", null, token)
        val parsed = TgBotBackendService.jsonHelper.decodeFromString(
            BackendApiResponse.serializer(ListSerializer(BackendModuleItem.serializer())), res
        )
        // Unlike the other calls, the success flag is not checked here, and null data becomes an
        // empty list reported as success.
        Result.success(parsed.data ?: emptyList())
    } catch (e: Exception) {
        Result.failure(e)
    }
}
