/*
 * Signs in with email and password, posted as a JSON body to the login endpoint. It returns the
 * token data; refusals and thrown errors come back as a failed Result.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun TgBotBackendService.login(email: String, pass: String): Result<BackendTokenData> = withContext(Dispatchers.IO) {
    try {
        val body = buildJsonObject {
            put("email", email.trim())
            // The password is trimmed too, so leading or trailing spaces typed by the user never
            // reach the server.
            put("password", pass.trim())
        }.toString()
        val rawResponse = makeHttpRequest("POST", "/auth/login", body)
        val parsed = jsonHelper.decodeFromString<BackendApiResponse<BackendTokenData>>(rawResponse)

        if (parsed.success && parsed.data != null) {
            Result.success(parsed.data)
        } else {
            Result.failure(Exception(parsed.message.ifBlank { "Invalid email or password" }))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
