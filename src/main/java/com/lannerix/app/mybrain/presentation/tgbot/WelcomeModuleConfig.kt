/*
 * Serializable on/off flag; input lacking enabled decodes as false.
 */
package com.lannerix.app.mybrain.presentation.tgbot

import kotlinx.serialization.Serializable

@Serializable
data class WelcomeModuleConfig(
    val enabled: Boolean = false
)
