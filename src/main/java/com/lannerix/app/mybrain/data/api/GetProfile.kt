/*
 * Fetches the current user's data from the auth endpoint using the given token, off the main
 * thread. Server refusals, responses without data and thrown errors all come back as a failed
 * Result.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TgBotBackendService.getProfile(token: String): Result<BackendUserData> = withContext(Dispatchers.IO) {
    try {
        val rawResponse = makeHttpRequest("GET", "/auth/me", authToken = token)
        val parsed = jsonHelper.decodeFromString<BackendApiResponse<BackendUserData>>(rawResponse)

        // A success flag with null data still counts as a failure, so callers never receive a null
        // profile.
        if (parsed.success && parsed.data != null) {
            Result.success(parsed.data)
        } else {
            Result.failure(Exception(parsed.message.ifBlank { "Could not fetch profile" }))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
