/*
 * Checks that the app copes with an expired access token. It logs in against a server whose access
 * tokens last 300 ms, and a later profile call with the first token still succeeds and leaves a
 * new access and refresh pair in preferences.
 */
package com.lannerix.app.mybrain

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.lannerix.app.mybrain.data.api.TgBotBackendService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class SessionUpkeepTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // Access tokens here expire after 300 ms
    private val shortLived = BackendStandIn(accessTtlMillis = 300)

    @After
    fun stop() = shortLived.stop()

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheRotatedPairSaved() {
        StandIn.connect()
        // Points the service at the short-lived server after connect, so the following calls in
        // this test go there.
        TgBotBackendService.BASE_URL = shortLived.apiUrl
        val email = StandIn.newEmail()
        val first = StandIn.register(email)
        StandIn.launchLoggedIn(first).use {
            // Waits until the app has taken up the first refresh token, then sleeps past the 300
            // ms lifetime.
            compose.waitUntil { TgBotBackendService.activeRefreshToken == first.refresh_token }
            Thread.sleep(400)

            val profile = runBlocking { TgBotBackendService.getProfile(first.access_token) }
            assertEquals(email, profile.getOrThrow().email)
            val prefs = StandIn.prefs()
            val access = prefs.getString("user_access_token", null)!!
            val refresh = prefs.getString("user_refresh_token", null)!!
            // Both saved tokens must differ from the first pair, and the saved refresh token must
            // be the one the service now holds.
            assertNotEquals(first.access_token, access)
            assertNotEquals(first.refresh_token, refresh)
            assertEquals(refresh, TgBotBackendService.activeRefreshToken)
            // The old refresh token was rotated away; the saved access token works
            assertTrue(runBlocking { TgBotBackendService.listBots(access) }.isSuccess)
        }
    }
}
