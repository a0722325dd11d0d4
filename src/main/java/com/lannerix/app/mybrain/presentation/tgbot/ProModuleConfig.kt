/*
 * Module entry with flags; every field must be present when decoded.
 */
package com.lannerix.app.mybrain.presentation.tgbot

import kotlinx.serialization.Serializable

@Serializable
data class ProModuleConfig(
    val id: String,
    val name: String,
    val enabled: Boolean,
    val isPro: Boolean
)
