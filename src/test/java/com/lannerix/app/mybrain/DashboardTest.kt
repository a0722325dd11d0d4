/*
 * Drives the real MainActivity through its dashboard after a fresh registration. Each outcome is
 * checked in up to three places: the texts on screen, the backend's own bot list fetched with the
 * same access token, and the tg_bots_json string the app keeps in its preferences. Every test
 * starts with no bot, and addAlpha connects the first one from the overview's Add Bot button.
 */
package com.lannerix.app.mybrain

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.lannerix.app.mybrain.data.api.BackendBotData
import com.lannerix.app.mybrain.data.api.TgBotBackendService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dashboard's jobs, logged in, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule
    val compose = appComposeRule()
    private lateinit var access: String
    private lateinit var app: ActivityScenario<MainActivity>

    /**
     * Every test begins from a new account already logged in, and waits for the empty overview so
     * that no step runs before the first screen is ready.
     */
    @Before
    fun start() {
        StandIn.connect()
        val tokens = StandIn.register()
        access = tokens.access_token
        app = StandIn.launchLoggedIn(tokens)
        compose.waitForText("No bot connected yet")
    }

    @After
    fun close() = app.close()

    private fun press(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Asks the backend directly with the test's token, so assertions see the server's state and
     * not the app's; getOrThrow turns a failed call into a test error.
     */
    private fun backendBots(): List<BackendBotData> = runBlocking { TgBotBackendService.listBots(access) }.getOrThrow()

    /**
     * Gives an empty string when nothing is stored, which the blank-token test asserts on.
     */
    private fun storedBots() = StandIn.prefs().getString("tg_bots_json", "").orEmpty()

    /**
     * from names the button or field that opens the token form; the first node with that text is
     * clicked, so several matches do not fail the lookup.
     */
    private fun connectBot(token: String, from: String = "Add Bot") {
        compose.onAllNodesWithText(from)[0].performClick()
        compose.onNode(hasSetTextAction() and hasText("Bot token")).performTextInput(token)
        press("Connect bot")
    }

    private fun addAlpha() {
        connectBot(StandIn.ALPHA_TOKEN)
        // Seeing the bot's Telegram link shows that the add finished and the overview now shows
        // the bot.
        compose.waitForText("https://t.me/alpha_shop_bot")
    }

    /**
     * The selector is the clickable node carrying the active bot's name, which sets it apart from
     * plain texts with that name.
     */
    private fun openSelector(activeName: String) = compose.onNode(hasText(activeName) and hasClickAction()).performClick()

    @Test
    fun addedBotShowsOnEveryCard() {
        compose.onNodeWithText("Add a bot to monitor its health").assertExists()
        compose.onNodeWithText("No recent activity").assertExists()
        addAlpha()
        compose.onNodeWithText("Token: 700112...In01").assertExists()
        compose.onNodeWithText("Connected bots: 1").assertExists()
        compose.onNodeWithText("Healthy").assertExists()
        compose.onNodeWithText("Users: 0 / 500").assertExists()
        compose.onNodeWithText("JOIN: User @demo_user joined the bot").assertExists()
        // single() also asserts that exactly one bot exists on the backend, and the stored JSON
        // must carry that bot's backend id.
        val registered = backendBots().single()
        assertEquals("alpha_shop_bot", registered.username)
        assertTrue(storedBots().contains("\"backendId\":\"${registered.id}\""))
    }

    @Test
    fun addBotRefusesUnknownAndBlankTokens() {
        // Tried first with an empty field and then with a token the backend does not know; neither
        // attempt leaves a bot on the backend or in preferences.
        press("Add Bot")
        press("Connect bot")
        compose.waitForText("Please enter a bot token.")
        compose.onNode(hasSetTextAction() and hasText("Bot token")).performTextInput("123:not-a-known-token")
        press("Connect bot")
        compose.waitForText("Unauthorized")
        assertTrue(backendBots().isEmpty())
        assertEquals("", storedBots())
    }

    @Test
    fun selectorListsTheBotsAndSwitchesTheActiveOne() {
        addAlpha()
        openSelector("Alpha Shop Bot")
        // The popup's own Add new bot entry opens the form, so the next connect starts from the
        // Bot token field.
        compose.onNode(hasText("Add new bot") and hasAnyAncestor(isPopup())).performClick()
        connectBot(StandIn.BETA_TOKEN, from = "Bot token")
        compose.waitForText("https://t.me/beta_news_bot")
        compose.onNodeWithText("Connected bots: 2").assertExists()

        openSelector("Beta News Bot")
        // useUnmergedTree reaches the name text inside the popup entry, and
        // hasAnyAncestor(isPopup()) keeps the lookup off same-named nodes outside the popup.
        compose.onNode(hasText("Alpha Shop Bot") and hasAnyAncestor(isPopup()), useUnmergedTree = true).performClick()
        compose.waitForText("https://t.me/alpha_shop_bot")
    }

    @Test
    fun deleteFromTheSelectorRemovesTheBotEverywhere() {
        addAlpha()
        openSelector("Alpha Shop Bot")
        compose.onNodeWithContentDescription("Delete Alpha Shop Bot").performClick()
        compose.waitForText("No bot connected yet")
        assertTrue(backendBots().isEmpty())
    }

    @Test
    fun healthCheckStoresAndShowsTheBackendsAnswer() {
        // The first check stores the backend's answer in the bot JSON; after the bot is deleted on
        // the server, the next check shows the server's not-found message.
        addAlpha()
        press("Check Health")
        compose.waitForText("Status: running")
        compose.onNodeWithText("Telegram: connected").assertExists()
        assertTrue(storedBots().contains("\"status\":\"running\""))

        runBlocking { TgBotBackendService.deleteBot(access, backendBots().single().id) }
        press("Check Health")
        compose.waitForText("Bot not found")
    }

    @Test
    fun manageDialogStopsStartsAndRestartsTheBot() {
        // Walks the dialog through each action, including stopping a bot that is already stopped,
        // whose refusal text is shown; stop and start are each followed by the refreshed live
        // status.
        addAlpha()
        press("Manage")
        compose.waitForText("Live status: running")
        press("Stop")
        compose.waitForText("Bot stopped and webhook removed")
        compose.waitForText("Live status: stopped")
        press("Stop")
        compose.waitForText("Bot is already stopped")
        press("Start")
        compose.waitForText("Bot started and webhook activated")
        compose.waitForText("Live status: running")
        press("Restart")
        compose.waitForText("Bot restarted and webhook reconnected")

        // Deleting the bot behind the app's back makes Restart fail with the server's message in
        // the dialog.
        runBlocking { TgBotBackendService.deleteBot(access, backendBots().single().id) }
        press("Restart")
        compose.waitForText("Bot not found")
    }

    @Test
    fun manageDialogUpdatesTheTokenOrShowsTheRejection() {
        // A token of another bot is refused and the editor stays open; the rotated token for the
        // same bot is then saved and replaces the old one in preferences.
        addAlpha()
        press("Manage")
        press("Update token")
        compose.onNode(hasSetTextAction() and hasText("New bot token")).performTextInput(StandIn.BETA_TOKEN)
        press("Save token")
        compose.waitForText("Token belongs to another bot")
        compose.onNodeWithText("Save token").assertExists()

        // The field is found by its current text, the rejected token, and its content is replaced
        // rather than appended to.
        compose.onNode(hasSetTextAction() and hasText(StandIn.BETA_TOKEN)).performTextReplacement(StandIn.ALPHA_ROTATED_TOKEN)
        press("Save token")
        compose.waitForText("Token updated successfully")
        assertTrue(storedBots().contains(StandIn.ALPHA_ROTATED_TOKEN))
        assertFalse(storedBots().contains(StandIn.ALPHA_TOKEN))
    }

    @Test
    fun manageDialogDeletesTheBot() {
        // Deleting from the dialog returns to the empty overview and also removes the bot on the
        // server.
        addAlpha()
        press("Manage")
        press("Delete bot")
        compose.waitForText("No bot connected yet")
        assertTrue(backendBots().isEmpty())
    }
}
