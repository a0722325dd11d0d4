/*
 * Describes a Telegram session's status as serializable data, where every field has a default so
 * JSON missing a key still decodes; toTokenData turns a status carrying both tokens into
 * BackendTokenData.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.serialization.Serializable

// ── Telegram ───────────────────────────────────────────────────────────────

@Serializable
data class TelegramSessionStatus(
    val status: String = "pending",
    val session_id: String? = null,
    val pin: String? = null,
    val access_token: String? = null,
    val refresh_token: String? = null,
    val token_type: String? = "bearer",
    val expires_in: Int? = 900,
    val user: BackendUserData? = null,
    val message: String? = null
) {
    // Token data is only available once both tokens are present and non-blank.
    fun toTokenData(): BackendTokenData? = if (!access_token.isNullOrBlank() && !refresh_token.isNullOrBlank()) {
        // The fallbacks cover an explicit JSON null, which replaces the constructor default. For
        // example, "expires_in": null still yields 900 here.
        BackendTokenData(
            access_token,
            refresh_token,
            token_type ?: "bearer",
            expires_in ?: 900
        )
    } else null
}
