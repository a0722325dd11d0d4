/*
 * Token pair returned by the backend; token_type and expires_in take defaults when absent.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BackendTokenData(
    val access_token: String,
    val refresh_token: String,
    val token_type: String = "bearer",
    val expires_in: Int = 900
)
