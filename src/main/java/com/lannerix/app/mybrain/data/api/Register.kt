/*
 * Creates an account by posting the trimmed email, password and name as JSON. It returns token
 * data in the same shape as login; refusals and thrown errors come back as a failed Result.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun TgBotBackendService.register(email: String, pass: String, name: String): Result<BackendTokenData> = withContext(Dispatchers.IO) {
    try {
        val body = buildJsonObject {
            put("email", email.trim())
            put("password", pass.trim())
            put("full_name", name.trim())
        }.toString()
        val rawResponse = makeHttpRequest("POST", "/auth/register", body)
        val parsed = jsonHelper.decodeFromString<BackendApiResponse<BackendTokenData>>(rawResponse)

        // A successful response without data is still treated as a failure, so callers never get a
        // null token.
        if (parsed.success && parsed.data != null) {
            Result.success(parsed.data)
        } else {
            Result.failure(Exception(parsed.message.ifBlank { "Registration failed" }))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
