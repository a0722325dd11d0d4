/*
 * Sends a Google sign-in to the backend. The body always carries the email and full name, and the
 * id token is added only when it is present. It returns the token data, or a failed Result for
 * refusals and thrown errors.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun TgBotBackendService.loginWithGoogle(idToken: String?, email: String, fullName: String): Result<BackendTokenData> = withContext(Dispatchers.IO) {
    try {
        val body = buildJsonObject {
            put("email", email.trim())
            put("full_name", fullName.trim())
            // The id token is only sent when one is available
            if (!idToken.isNullOrBlank()) put("id_token", idToken.trim())
        }.toString()
        val rawResponse = makeHttpRequest("POST", "/auth/google", body)
        val parsed = jsonHelper.decodeFromString<BackendApiResponse<BackendTokenData>>(rawResponse)

        // Success needs both the flag and a data body. A success flag with null data still fails,
        // with the fallback text unless the server sent a message.
        if (parsed.success && parsed.data != null) {
            Result.success(parsed.data)
        } else {
            Result.failure(Exception(parsed.message.ifBlank { "Google authentication failed" }))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
