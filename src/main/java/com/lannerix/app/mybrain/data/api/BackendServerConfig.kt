/*
 * Backend configuration payload; api_url stays null when the server omits it.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BackendServerConfig(
    val api_url: String? = null
)
