/*
 * Calls TgBotBackendService directly, without UI, each test starting from a freshly registered
 * account that already owns one bot. A failure is recognised by its message starting with HTTP and
 * the status code, which assertFailsWith reads from the Result's exception.
 */
package com.lannerix.app.mybrain

import com.lannerix.app.mybrain.data.api.TgBotBackendService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** TgBotBackendService's calls that have no screen of their own, against the stand-in. */
class ServiceTest {
    private lateinit var token: String
    private lateinit var botId: String

    /**
     * runBlocking lets the suspend calls run in JUnit setup; botId is the backend's id for the
     * added bot.
     */
    @Before
    fun registerWithABot() = runBlocking {
        StandIn.connect()
        token = StandIn.register().access_token
        botId = TgBotBackendService.addBot(token, StandIn.ALPHA_TOKEN).getOrThrow().id
    }

    private fun assertFailsWith(status: Int, result: Result<*>) {
        // A success has no exception and so an empty message, which fails the check. For example,
        // an expected 404 accepts a message beginning "HTTP 404", and the Result's text is shown
        // when the check fails.
        assertTrue("$result", result.exceptionOrNull()?.message.orEmpty().startsWith("HTTP $status"))
    }

    @Test
    fun listBotsShowsTheUsersBotsOnly() = runBlocking {
        val bots = TgBotBackendService.listBots(token).getOrThrow()
        assertEquals(listOf(botId), bots.map { it.id })
        assertEquals("alpha_shop_bot", bots.single().username)
        // A second, new account sees no bots, and an invalid token gets 401.
        assertTrue(TgBotBackendService.listBots(StandIn.register().access_token).getOrThrow().isEmpty())
        assertFailsWith(401, TgBotBackendService.listBots("not-a-token"))
    }

    @Test
    fun modulesAreListedToggledAndConfigured() = runBlocking {
        // welcome starts disabled; after the toggle and a config write for broadcast, the list
        // shows welcome enabled and broadcast installed.
        val before = TgBotBackendService.getBotModules(token, botId).getOrThrow()
        assertFalse(before.first { it.id == "welcome" }.is_enabled)

        TgBotBackendService.toggleModule(token, botId, "welcome", true).getOrThrow()
        TgBotBackendService.updateModuleConfig(token, botId, "broadcast", """{"schedule":"daily"}""").getOrThrow()
        val after = TgBotBackendService.getBotModules(token, botId).getOrThrow()
        assertTrue(after.first { it.id == "welcome" }.is_enabled)
        assertTrue(after.first { it.id == "broadcast" }.is_installed)

        // Unknown module or bot ids give 404 on each modules call.
        assertFailsWith(404, TgBotBackendService.toggleModule(token, botId, "no_such_module", true))
        assertFailsWith(404, TgBotBackendService.updateModuleConfig(token, "no-such-bot", "welcome", "{}"))
        assertFailsWith(404, TgBotBackendService.getBotModules(token, "no-such-bot"))
    }

    @Test
    fun syncBotWebhookStartsAStoppedBot() = runBlocking {
        // Stopping first makes the sync visibly start the bot: status is stopped before, and the
        // bot is online with a webhook after.
        TgBotBackendService.stopBot(token, botId).getOrThrow()
        assertEquals("stopped", TgBotBackendService.getBotHealth(token, botId).getOrThrow().status)

        TgBotBackendService.syncBotWebhook(token, botId).getOrThrow()
        val health = TgBotBackendService.getBotHealth(token, botId).getOrThrow()
        assertTrue(health.is_online)
        assertNotNull(health.webhook_url)
        assertFailsWith(404, TgBotBackendService.syncBotWebhook(token, "no-such-bot"))
    }

    @Test
    fun deleteAccountEndsTheAccount() = runBlocking {
        val email = StandIn.newEmail()
        val access = StandIn.register(email, "pass-1234").access_token
        // After deletion, the old password no longer logs in and the old access token is refused.
        TgBotBackendService.deleteAccount(access).getOrThrow()
        assertFailsWith(401, TgBotBackendService.login(email, "pass-1234"))
        assertFailsWith(401, TgBotBackendService.deleteAccount(access))
    }

    @Test
    fun telegramSessionIsPendingUntilConfirmedInTelegram() = runBlocking {
        val session = TgBotBackendService.createTelegramSession().getOrThrow()
        // The deep link ends with the session id, which confirms the session when sent with
        // /start.
        assertTrue(session.deep_link.endsWith("start=${session.session_id}"))
        assertEquals("pending", TgBotBackendService.checkTelegramSession(session.session_id).getOrThrow().status)

        StandIn.telegramSays("/start ${session.session_id}")
        val status = TgBotBackendService.checkTelegramSession(session.session_id).getOrThrow()
        assertEquals("authorized", status.status)
        assertEquals("tg_tester", status.user?.telegram_username)
        // The authorized status converts into tokens that work for getProfile.
        assertNotNull(TgBotBackendService.getProfile(status.toTokenData()!!.access_token).getOrNull())
        assertFailsWith(404, TgBotBackendService.checkTelegramSession("no-such-session"))
    }

    @Test
    fun refusedRefreshGivesTheUnauthorizedFailure() = runBlocking {
        // With an unknown refresh token, the service reports 401 for the original call.
        TgBotBackendService.activeRefreshToken = "rt-unknown"
        assertFailsWith(401, TgBotBackendService.getProfile("expired-or-unknown"))
    }

    @Test
    fun serverConfigKeepsTheAddressUnlessItIsHttps() = runBlocking {
        // A plain-http configured address is not taken up: the sync returns the server's existing
        // apiUrl.
        StandIn.backend.configuredApiUrl = "http://plain.example.test/api/v1"
        assertEquals(StandIn.backend.apiUrl, TgBotBackendService.syncDynamicConfig().getOrThrow())
    }
}
