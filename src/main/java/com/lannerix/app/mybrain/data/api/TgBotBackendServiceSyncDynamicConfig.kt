/*
 * Fetches the public config and, if it holds a non-blank data.api_url, replaces the shared
 * BASE_URL with it; otherwise BASE_URL stays as it was.
 */
package com.lannerix.app.mybrain.data.api

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun TgBotBackendService.syncDynamicConfig(): Result<String> {
    return withContext(Dispatchers.IO) {
        try {
            val url = URI("https://api.backend.example/api/v1/public-config").toURL()
            val conn = url.openConnection() as HttpURLConnection
            // Caps connect and read at five seconds each.
            conn.connectTimeout = 5000
            conn.readTimeout = 5000

            val code = conn.responseCode
            if (code in 200..299) {
                val res = conn.inputStream.bufferedReader().use { it.readText() }
                val data = jsonHelper.parseToJsonElement(res).jsonObject["data"]?.jsonObject
                val dynamicUrl = data?.get("api_url")?.jsonPrimitive?.content
                if (!dynamicUrl.isNullOrBlank()) {
                    // Trimmed and stripped of one trailing slash, so " host/v1/ " becomes
                    // "host/v1".
                    BASE_URL = dynamicUrl.trim().removeSuffix("/")
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            // Keep the current base URL when the config can't be fetched
        }
        // Always succeeds: callers get the current base URL whether or not the fetch worked.
        Result.success(BASE_URL)
    }
}
