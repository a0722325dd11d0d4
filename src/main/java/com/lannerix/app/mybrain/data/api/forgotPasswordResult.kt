/*
 * Asks the backend to send a password reset for an email and returns the message text from the
 * response. It reads the raw JSON tree rather than the shared response wrapper.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Request a password reset for the given email
 */
suspend fun forgotPasswordResult(email: String): Result<String> {
    return try {
        val body = """{"email":${JsonPrimitive(email.trim())}}"""
        val res = TgBotBackendService.makeHttpRequest("POST", "/auth/forgot-password", body)
        val msgObj = TgBotBackendService.jsonHelper
            .parseToJsonElement(res)
            .jsonObject["message"]
        // A missing message key yields the default text. No success flag is checked, so any
        // response that parses as a JSON object is returned as success.
        val msg = msgObj?.jsonPrimitive?.content ?: "Verification code dispatched"
        Result.success(msg)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
