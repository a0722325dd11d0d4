/*
 * On/off setting for the broadcast module; off when the field is absent.
 */
package com.lannerix.app.mybrain.presentation.tgbot

import kotlinx.serialization.Serializable

@Serializable
data class BroadcastModuleConfig(
    val enabled: Boolean = false
)
