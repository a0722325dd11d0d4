/*
 * Serializable user record with snake_case properties as JSON keys; a missing status becomes
 * "active" and missing Telegram fields become null.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BackendUserData(
    val id: String,
    val email: String,
    val full_name: String,
    val status: String = "active",
    val telegram_username: String? = null,
    val telegram_user_id: Long? = null,
)
