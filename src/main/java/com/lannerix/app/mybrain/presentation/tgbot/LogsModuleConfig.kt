/*
 * On/off setting for the logs module; off when the field is absent.
 */
package com.lannerix.app.mybrain.presentation.tgbot

import kotlinx.serialization.Serializable

@Serializable
data class LogsModuleConfig(
    val enabled: Boolean = false
)
