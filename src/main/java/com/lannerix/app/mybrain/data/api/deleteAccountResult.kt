/*
 * Deletes the current account. The response body is ignored, so success only means the request
 * returned without throwing.
 */
package com.lannerix.app.mybrain.data.api

/**
 * Delete the logged-in user's account
 */
suspend fun deleteAccountResult(token: String): Result<Unit> {
    return try {
        TgBotBackendService.makeHttpRequest("DELETE", "/auth/account", null, token)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
