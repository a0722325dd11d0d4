/*
 * On/off setting for the force-join module; off when the field is absent.
 */
package com.lannerix.app.mybrain.presentation.tgbot

import kotlinx.serialization.Serializable

@Serializable
data class ForceJoinModuleConfig(
    val enabled: Boolean = false
)
