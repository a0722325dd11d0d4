/*
 * Sends the trimmed PIN with a fixed "user" role as a JSON POST to the verify endpoint on the IO
 * dispatcher, decodes the backend envelope and returns the session status wrapped in a Result.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Verifies a PIN entered by the user.
 * 
 * @param pin PIN from Telegram bot
 * @return Result with session status
 */
suspend fun TgBotBackendService.verifyTelegramPin(
    pin: String
): Result<TelegramSessionStatus> {
    return withContext(Dispatchers.IO) {
        try {
            val requestBody = buildJsonObject {
                // Surrounding whitespace is removed, so " 1234 " is sent as "1234".
                put("pin", pin.trim())
                put("role", "user")
            }.toString()
            
            val response = TgBotBackendService.makeHttpRequest(
                method = "POST",
                path = "/auth/telegram/verify-pin",
                body = requestBody
            )
            
            val apiResponse = TgBotBackendService.jsonHelper.decodeFromString<BackendApiResponse<TelegramSessionStatus>>(response)
            
            // Both checks must pass, so a success flag with null data still becomes a failure.
            if (apiResponse.success && apiResponse.data != null) {
                Result.success(apiResponse.data)
            } else {
                Result.failure(Exception(apiResponse.message.ifBlank { "PIN verification failed" }))
            }
        } catch (e: Exception) {
            // Exceptions from the request or from decoding are returned as a failure instead of
            // being thrown.
            Result.failure(e)
        }
    }
}
