/*
 * Resets a password using a reset token. The reply is read as a raw JSON object instead of a typed
 * response, and the server's message text becomes the success value.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal suspend fun TgBotBackendService.resetPassword(email: String, resetToken: String, newPass: String): Result<String> = withContext(Dispatchers.IO) {
    try {
        val body = buildJsonObject {
            put("email", email.trim())
            put("reset_token", resetToken.trim())
            put("new_password", newPass.trim())
        }.toString()
        val rawResponse = makeHttpRequest("POST", "/auth/reset-password", body)
        // jsonObject throws if the reply is not a JSON object. The catch below turns that into a
        // failure.
        val json = jsonHelper.parseToJsonElement(rawResponse).jsonObject

        // A refusal (success flag not true) becomes a failure with the server's message. On success
        // a missing message gives the default text.
        if (json["success"]?.jsonPrimitive?.booleanOrNull != true) {
            // This exception is caught below, so a refusal ends as a failed Result like any other
            // error.
            throw Exception(json["message"]?.jsonPrimitive?.contentOrNull ?: "Failed to reset password")
        }
        val msg = json["message"]?.jsonPrimitive?.content ?: "Password reset successfully"
        Result.success(msg)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
