package com.lannerix.app.mybrain.data.api

import kotlinx.serialization.Serializable

/**
 * Envelope of every backend answer; message is never null so callers can fall back with ifBlank.
 */
@Serializable
data class BackendApiResponse<T>(
    val success: Boolean = false,
    val data: T? = null,
    val message: String = "",
    val error: String? = null
)
