/*
 * Serializable module record whose snake_case property names are the JSON keys; a missing category
 * becomes null and missing flags become false.
 */
package com.lannerix.app.mybrain.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BackendModuleItem(
    val id: String,
    val name: String,
    val category: String? = null,
    val is_enabled: Boolean = false,
    val is_installed: Boolean = false,
)
