/*
 * Wraps a JSON HTTP backend in one singleton of suspend functions. Each function builds a small
 * JSON body, calls makeHttpRequest on the IO dispatcher, and decodes the reply as a
 * BackendApiResponse envelope into a Result. Every public call goes through makeHttpRequest. On a
 * 401 it calls tryRefreshTokens, which trades activeRefreshToken for a new pair, stores the new
 * refresh token, and reports both through onTokenUpdated; the request is then sent once more with
 * the new access token. BASE_URL, activeRefreshToken and onTokenUpdated are shared mutable state,
 * and syncDynamicConfig may replace BASE_URL so that later calls go to the new host.
 */
package com.lannerix.app.mybrain.data.api

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * A Kotlin object, so the whole process shares one instance and one set of URL and token state.
 */
object TgBotBackendService {
    /**
     * Paths are appended to this prefix directly, so it must not end in a slash. syncDynamicConfig
     * trims trailing slashes before swapping in a server value, so a value ending in "/" still
     * yields a single slash before "/bots".
     */
    var BASE_URL = "https://api.tgbotbuilder.com/api/v1"

    // Refresh token used to obtain a new access token after a 401 response
    var activeRefreshToken: String = ""

    // Callback invoked with the rotated access and refresh tokens
    var onTokenUpdated: ((String, String) -> Unit)? = null

    /**
     * ignoreUnknownKeys lets replies carry extra fields. Other mismatches, such as a missing
     * required field, still throw, and the public wrappers turn that into Result.failure.
     */
    internal val jsonHelper = Json { ignoreUnknownKeys = true }

    // Accepts only absolute https URLs that name a host
    private fun isHttpsUrl(value: String): Boolean = try {
        // The URI constructor throws on malformed text, which the catch below turns into false.
        val uri = URI(value)
        uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()
    } catch (e: Exception) {
        false
    }

    // Exchanges the active refresh token for a new token pair; returns the new access token or null
    private fun tryRefreshTokens(): String? {
        // With no refresh token there is nothing to exchange; returning null leaves
        // makeHttpRequest to report the original 401.
        if (activeRefreshToken.isBlank()) return null
        
        return try {
            // Built from BASE_URL at call time, so a URL switched by syncDynamicConfig is also
            // used for refreshes.
            val url = URI("$BASE_URL/auth/refresh").toURL()
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            // These timeouts are shorter than the 12000 ms used by ordinary requests, keeping the
            // extra round trip inside a 401 retry short.
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            
            conn.doOutput = true
            val jsonBody = "{\"refresh_token\":\"$activeRefreshToken\"}"
            conn.outputStream.use { os ->
                os.write(jsonBody.toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode sends the request and blocks until the status line arrives.
            val status = conn.responseCode
            if (status in 200..299) {
                val res = conn.inputStream.bufferedReader().use { it.readText() }
                val parsed = jsonHelper.decodeFromString<BackendApiResponse<BackendTokenData>>(res)
                // Only a success envelope with data rotates state. The new refresh token is stored
                // before the callback runs, so the next refresh uses the rotated value.
                if (parsed.success && parsed.data != null) {
                    val newAccess = parsed.data.access_token
                    val newRefresh = parsed.data.refresh_token
                    activeRefreshToken = newRefresh
                    // Lets the owner persist both tokens. The callback runs on the calling thread,
                    // which for every caller shown here is a Dispatchers.IO worker.
                    onTokenUpdated?.invoke(newAccess, newRefresh)
                    return newAccess
                }
            }
            // On a non-2xx refresh, the error stream is closed, activeRefreshToken stays as it
            // was, and null is returned.
            conn.errorStream?.close()
            null
        } catch (e: Exception) {
            // Network, I/O and JSON errors all end as null, so a failed refresh reaches the caller
            // as the original 401 exception.
            null
        }
    }

    // Request wrapper over HttpURLConnection with automatic token refresh
    internal fun makeHttpRequest(
        method: String,
        path: String,
        body: String? = null,
        authToken: String? = null,
        isRetry: Boolean = false
    ): String {
        // path must begin with "/". For example, "/bots/42/health" is appended to BASE_URL, and
        // callers interpolate ids into it as given.
        val url = URI("$BASE_URL$path").toURL()
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 12000
        conn.readTimeout = 12000
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")

        // A null or blank token sends no Authorization header; the auth calls such as login and
        // register pass none.
        if (!authToken.isNullOrBlank()) {
            conn.setRequestProperty("Authorization", "Bearer $authToken")
        }

        // A body is written only for POST, PUT and PATCH, so a body given with GET or DELETE is
        // dropped. A POST without a body, such as restartBot, sends no content.
        if (body != null && (method == "POST" || method == "PUT" || method == "PATCH")) {
            conn.doOutput = true
            conn.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
            }
        }

        // Reading the status here is what actually performs the request and blocks for the reply.
        val status = conn.responseCode

        // Handle 401 Unauthorized by refreshing tokens and retrying once
        if (status == 401 && !isRetry && activeRefreshToken.isNotBlank()) {
            val newAccess = tryRefreshTokens()
            if (!newAccess.isNullOrBlank()) {
                // The first reply's error body is discarded before recursing; the caller only ever
                // sees the retry's text or exception.
                conn.errorStream?.close()
                // retry exact request once
                return makeHttpRequest(method, path, body, newAccess, isRetry = true)
            }
        }

        // For error codes, HttpURLConnection gives the body through errorStream, which can be null
        // when the server sent none; inputStream would throw instead.
        val responseStream = if (status in 200..299) {
            conn.inputStream
        } else {
            conn.errorStream
        }

        // A null stream yields empty text, so a bodiless 500 throws "HTTP 500: ".
        val respText = responseStream?.bufferedReader()?.use { it.readText() } ?: ""
        if (status !in 200..299) {
            // Every non-2xx status becomes an exception carrying the status and raw body. The
            // wrappers catch it into Result.failure, so on that path their parsed.error fallback
            // is never reached.
            throw Exception("HTTP $status: $respText")
        }
        // A 2xx reply returns its raw text, possibly empty; an empty body then fails decoding in
        // callers that parse it.
        return respText
    }

    // --- Global Setup Config Sync ---
    suspend fun syncDynamicConfig(): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Sent without a token, against whatever BASE_URL is current.
            val resp = makeHttpRequest("GET", "/server/config")
            val parsed = jsonHelper.decodeFromString<BackendApiResponse<BackendServerConfig>>(resp)
            // If the envelope is unsuccessful or has no api_url, BASE_URL is kept and the current
            // value is still returned as a success.
            if (parsed.success && parsed.data?.api_url != null) {
                val candidateUrl = parsed.data.api_url.trimEnd('/')
                // Non-https or hostless candidates are ignored without an error, so the result
                // alone does not show whether the URL changed.
                if (isHttpsUrl(candidateUrl)) {
                    BASE_URL = candidateUrl
                }
            }
            Result.success(BASE_URL)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // --- Authentication Methods ---
    suspend fun register(email: String, pass: String, name: String): Result<BackendTokenData> = withContext(Dispatchers.IO) {
        try {
            // JsonPrimitive's toString emits a quoted, escaped JSON string, so a name containing
            // quotes or backslashes still produces a valid object.
            val payload = """{"email": ${JsonPrimitive(email)}, "password": ${JsonPrimitive(pass)}, "full_name": ${JsonPrimitive(name)}}"""
            val resp = makeHttpRequest("POST", "/auth/register", body = payload)
            val parsed = jsonHelper.decodeFromString<BackendApiResponse<BackendTokenData>>(resp)
            // The token pair is returned but not stored here. The caller must set
            // activeRefreshToken for automatic refresh to work on later calls.
            if (parsed.success && parsed.data != null) {
                Result.success(parsed.data)
            } else {
                Result.failure(Exception(parsed.error ?: "Registration failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun login(email: String, pass: String): Result<BackendTokenData> = withContext(Dispatchers.IO) {
        try {
            val payload = """{"email": ${JsonPrimitive(email)}, "password": ${JsonPrimitive(pass)}}"""
            val resp = makeHttpRequest("POST", "/auth/login", body = payload)
            // Same envelope handling as register; parsed.error matters only for a 2xx reply whose
            // success flag is false.
            val parsed = jsonHelper.decodeFromString<BackendApiResponse<BackendTokenData>>(resp)
            if (parsed.success && parsed.data != null) {
                Result.success(parsed.data)
            } else {
                Result.failure(Exception(parsed.error ?: "Login failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun loginWithGoogle(
        email: String, 
        fullName: String, 
        idToken: String? = null
    ): Result<BackendTokenData> = withContext(Dispatchers.IO) {
        try {
            // The id_token field carries its own trailing comma and space and is present only when
            // non-blank. The object is valid either way: it starts with id_token when the token is
            // given and with email when it is not.
            val idTokenField = if (!idToken.isNullOrBlank()) "\"id_token\": ${JsonPrimitive(idToken)}, " else ""
            val payload = """{${idTokenField}"email": ${JsonPrimitive(email)}, "full_name": ${JsonPrimitive(fullName)}}"""
            val resp = makeHttpRequest("POST", "/auth/google", body = payload)
            val parsed = jsonHelper.decodeFromString<BackendApiResponse<BackendTokenData>>(resp)
            if (parsed.success && parsed.data != null) {
                Result.success(parsed.data)
            } else {
                Result.failure(Exception(parsed.error ?: "Google login failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun createTelegramSession(): Result<TelegramSessionData> = withContext(Dispatchers.IO) {
        try {
            // Sent with no body and no Authorization header, since no token is passed.
            val resp = makeHttpRequest("POST", "/auth/telegram/session")
            val parsed = jsonHelper.decodeFromString<BackendApiResponse<TelegramSessionData>>(resp)
            if (parsed.success && parsed.data != null) {
                Result.success(parsed.data)
            } else {
                Result.failure(Exception(parsed.error ?: "Failed to create Telegram Session"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun checkTelegramSession(sessionId: String): Result<TelegramSessionStatus> = withContext(Dispatchers.IO) {
        try {
            // sessionId goes into the path exactly as given, and no token is sent.
            val resp = makeHttpRequest("GET", "/auth/telegram/session/$sessionId")
            val parsed = jsonHelper.decodeFromString<BackendApiResponse<TelegramSessionStatus>>(resp)
            if (parsed.success && parsed.data != null) {
                Result.success(parsed.data)
            } else {
                Result.failure(Exception(parsed.error ?: "Failed to check Telegram session"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun verifyTelegramPin(pin: String): Result<TelegramSessionStatus> = withContext(Dispatchers.IO) {
        try {
            val payload = """{"pin": ${JsonPrimitive(pin)}}"""
            // No authToken is passed, so this request carries no Authorization header.
            val resp = makeHttpRequest("POST", "/auth/telegram/dashboard/verify", body = payload)
            val parsed = jsonHelper.decodeFromString<BackendApiResponse<TelegramSessionStatus>>(resp)
            if (parsed.success && parsed.data != null) {
                Result.success(parsed.data)
            } else {
                Result.failure(Exception(parsed.error ?: "Failed to verify Telegram PIN"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun forgotPassword(email: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val payload = """{"email": ${JsonPrimitive(email)}}"""
            val resp = makeHttpRequest("POST", "/auth/forgot-password", body = payload)
            // data is decoded as a string map only to satisfy the envelope type. Its content is
            // ignored and a fixed message is returned, though non-string values in it would fail
            // decoding and yield a failure.
            val parsed = jsonHelper.decodeFromString<BackendApiResponse<Map<String, String>>>(resp)
            if (parsed.success) {
                Result.success("Reset code successfully dispatched.")
            } else {
                Result.failure(Exception(parsed.error ?: "Failed to initiate password reset"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun verifyResetCode(email: String, code: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val payload = """{"email": ${JsonPrimitive(email)}, "code": ${JsonPrimitive(code)}}"""
            val resp = makeHttpRequest("POST", "/auth/verify-reset-code", body = payload)
            val parsed = jsonHelper.decodeFromString<BackendApiResponse<Map<String, String>>>(resp)
            // Success requires a reset_token entry. The !! below cannot throw because the same key
            // of the same decoded map was just checked non-null.
            if (parsed.success && parsed.data?.get("reset_token") != null) {
                Result.success(parsed.data["reset_token"]!!)
            } else {
                Result.failure(Exception(parsed.error ?: "Failed to verify reset code"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun resetPassword(email: String, resetToken: String, newPass: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            // resetToken is the value returned by verifyResetCode, completing the sequence
            // forgotPassword, verifyResetCode, resetPassword.
            val payload = """{"email": ${JsonPrimitive(email)}, "reset_token": ${JsonPrimitive(resetToken)}, "new_password": ${JsonPrimitive(newPass)}}"""
            val resp = makeHttpRequest("POST", "/auth/reset-password", body = payload)
            val parsed = jsonHelper.decodeFromString<BackendApiResponse<Map<String, String>>>(resp)
            if (parsed.success) {
                Result.success("Password successfully reset!")
            } else {
                Result.failure(Exception(parsed.error ?: "Failed to reset password"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // --- User Profile ---
    suspend fun getProfile(token: String): Result<BackendUserData> = withContext(Dispatchers.IO) {
        try {
            // The token is passed per call. After a refresh, makeHttpRequest retries with the new
            // access token, but the caller learns of it only through onTokenUpdated.
            val resp = makeHttpRequest("GET", "/users/me", authToken = token)
            val parsed = jsonHelper.decodeFromString<BackendApiResponse<BackendUserData>>(resp)
            if (parsed.success && parsed.data != null) {
                Result.success(parsed.data)
            } else {
                Result.failure(Exception(parsed.error ?: "Fetching own profile failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Delete own account permanently
    suspend fun deleteAccount(token: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Unlike deleteBot, this reply must still decode as an envelope with string data and a
            // true success flag.
            val resp = makeHttpRequest("DELETE", "/users/me", authToken = token)
            val parsed = jsonHelper.decodeFromString<BackendApiResponse<Map<String, String>>>(resp)
            if (parsed.success) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(parsed.error ?: "Failed to delete user account"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // --- Managed Bots ---
    // List all bots belonging to the user
    suspend fun listBots(token: String): Result<List<BackendBotData>> = withContext(Dispatchers.IO) {
        try {
            val resp = makeHttpRequest("GET", "/bots", authToken = token)
            val parsed = jsonHelper.decodeFromString<BackendApiResponse<List<BackendBotData>>>(resp)
            // An empty list counts as success; only a missing data field fails.
            if (parsed.success && parsed.data != null) {
                Result.success(parsed.data)
            } else {
                Result.failure(Exception(parsed.error ?: "Listing of bots failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Add new bot by passing its telegram bot token
    suspend fun addBot(token: String, botToken: String, displayName: String? = null): Result<BackendBotData> = withContext(Dispatchers.IO) {
        try {
            // display_name is added, with its leading comma, only when non-blank, keeping the
            // object valid with or without it.
            val displayNamePart = if (!displayName.isNullOrBlank()) ", \"display_name\": ${JsonPrimitive(displayName)}" else ""
            val payload = """{"telegram_bot_token": ${JsonPrimitive(botToken)}$displayNamePart}"""
            val resp = makeHttpRequest("POST", "/bots", body = payload, authToken = token)
            val parsed = jsonHelper.decodeFromString<BackendApiResponse<BackendBotData>>(resp)
            if (parsed.success && parsed.data != null) {
                Result.success(parsed.data)
            } else {
                Result.failure(Exception(parsed.error ?: "Adding new bot configuration failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Delete bot registration
    suspend fun deleteBot(token: String, botId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The response body is never read, so any 2xx counts as success whatever the envelope
            // says.
            makeHttpRequest("DELETE", "/bots/$botId", authToken = token)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Enable/Disable Module
    suspend fun toggleModule(token: String, botId: String, moduleId: String, enabled: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // A Boolean interpolates as bare true or false, which is already valid JSON without
            // JsonPrimitive.
            val payload = """{"enabled": $enabled}"""
            makeHttpRequest("PATCH", "/bots/$botId/modules/$moduleId/toggle", body = payload, authToken = token)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Update module configuration
    suspend fun updateModuleConfig(token: String, botId: String, moduleId: String, configJson: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // configJson is sent verbatim as the whole body, so the caller must supply a complete
            // JSON document.
            makeHttpRequest("PUT", "/bots/$botId/modules/$moduleId/config", body = configJson, authToken = token)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Refresh/Sync Telegram Webhooks
    suspend fun syncBotWebhook(token: String, botId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // POST without a body; only the status code decides the result.
            makeHttpRequest("POST", "/bots/$botId/sync", authToken = token)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Restart Bot webhook dispatch
    suspend fun restartBot(token: String, botId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Same status-only outcome as syncBotWebhook; a 401 can still trigger one refresh and
            // retry.
            makeHttpRequest("POST", "/bots/$botId/restart", authToken = token)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Stop Bot webhook bridge Connection
    suspend fun stopBot(token: String, botId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Also bodiless and status-only; any non-2xx comes back as "HTTP code: body".
            makeHttpRequest("POST", "/bots/$botId/stop", authToken = token)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Bot Health Telegram status monitor fetch
    suspend fun getBotHealth(token: String, botId: String): Result<BackendBotHealthData> = withContext(Dispatchers.IO) {
        try {
            // Decoded into BackendBotHealthData; a success envelope with null data is reported as
            // a failure.
            val resp = makeHttpRequest("GET", "/bots/$botId/health", authToken = token)
            val parsed = jsonHelper.decodeFromString<BackendApiResponse<BackendBotHealthData>>(resp)
            if (parsed.success && parsed.data != null) {
                Result.success(parsed.data)
            } else {
                Result.failure(Exception(parsed.error ?: "Failed to fetch telegram bridge health status"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Replace the bot's Telegram API token
    suspend fun updateBotToken(token: String, botId: String, newBotToken: String): Result<BackendBotData> = withContext(Dispatchers.IO) {
        try {
            // The new token is escaped the same way as in addBot, and the updated bot record is
            // returned from the reply.
            val payload = """{"telegram_bot_token": ${JsonPrimitive(newBotToken)}}"""
            val resp = makeHttpRequest("PATCH", "/bots/$botId/token", body = payload, authToken = token)
            val parsed = jsonHelper.decodeFromString<BackendApiResponse<BackendBotData>>(resp)
            if (parsed.success && parsed.data != null) {
                Result.success(parsed.data)
            } else {
                Result.failure(Exception(parsed.error ?: "Failed to rotate and update token encryption"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Registry modules available for a bot
    suspend fun getBotModules(token: String, botId: String): Result<List<BackendModuleItem>> = withContext(Dispatchers.IO) {
        try {
            // Uses the /registry prefix instead of /bots; the bot id is interpolated as given.
            val resp = makeHttpRequest("GET", "/registry/bots/$botId/modules", authToken = token)
            val parsed = jsonHelper.decodeFromString<BackendApiResponse<List<BackendModuleItem>>>(resp)
            if (parsed.success && parsed.data != null) {
                Result.success(parsed.data)
            } else {
                Result.failure(Exception(parsed.error ?: "Listing registry modules failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
