package com.lannerix.app.mybrain

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.lannerix.app.mybrain.data.api.TgBotBackendService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun connect() = StandIn.connect()

    @Test
    fun opensOnLoginWithNoTokenStored() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Sign in").assertExists()
            compose.onNodeWithText("Forgot password?").assertExists()
        }
    }

    @Test
    fun opensOnDashboardWithTokenStoredAndHandsOnTheRefreshToken() {
        val tokens = StandIn.register()
        StandIn.launchLoggedIn(tokens).use {
            compose.waitForText("No bot connected yet")
            compose.onNodeWithText("TGBOT Builder").assertExists()
            assertEquals(tokens.refresh_token, TgBotBackendService.activeRefreshToken)
        }
    }

    @Test
    fun startTakesAnHttpsApiUrlFromTheServerConfig() {
        StandIn.backend.configuredApiUrl = "https://api.example.test/api/v1/"
        ActivityScenario.launch(MainActivity::class.java).use {
            // The configured value ends in a slash and the expected one does not, so this passes
            // only once the app has stored the trimmed URL; waitUntil fails after 10 seconds.
            compose.waitUntil(10_000) { TgBotBackendService.BASE_URL == "https://api.example.test/api/v1" }
        }
    }
}
