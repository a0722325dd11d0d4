/*
 * Sends an email and reset code and returns the reset_token string from the reply's data object.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun TgBotBackendService.verifyResetCode(email: String, code: String): Result<String> {
    return withContext(Dispatchers.IO) {
        try {
            // Email and code are trimmed and JSON-escaped.
            val body = """{"email":${JsonPrimitive(email.trim())},"code":${JsonPrimitive(code.trim())}}"""
            // Made without the token argument the other calls pass.
            val res = makeHttpRequest("POST", "/auth/verify-reset-code", body)
            // A missing or non-object data field, or a missing reset_token, throws and ends up as
            // a failed Result.
            val data = jsonHelper.parseToJsonElement(res).jsonObject["data"]?.jsonObject
                ?: throw Exception("Invalid response structure")
            val resetToken = data["reset_token"]?.jsonPrimitive?.content
                ?: throw Exception("Missing reset token")
            Result.success(resetToken)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
