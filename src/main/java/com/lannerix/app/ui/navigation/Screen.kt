package com.lannerix.app.ui.navigation

import kotlinx.serialization.Serializable

/** The app's destinations, as type-safe navigation routes. */
@Serializable
sealed interface Screen {
    @Serializable
    data object LoginScreen : Screen

    @Serializable
    data object DashboardScreen : Screen

    @Serializable
    data object AddBotScreen : Screen
}
