package com.lannerix.app.mybrain

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lannerix.app.mybrain.data.api.BackendTokenData
import com.lannerix.app.mybrain.data.api.TgBotBackendService
import com.lannerix.app.mybrain.presentation.main.TELEGRAM_API_URL
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import standin.BackendStandIn

/** The host's side of a run: the backend and Telegram stand-in, and the app pointed at it. */
object StandIn {
    val log = CopyOnWriteArrayList<String>()
    val backend by lazy { BackendStandIn(log = { println("[stand-in] $it"); log += it }) }

    const val ALPHA_TOKEN = "7001122334:AAHalphaShopBotTokenForTheStandIn01"
    const val ALPHA_ROTATED_TOKEN = "7001122334:AAHalphaShopBotRotatedToken0000002"
    const val BETA_TOKEN = "7005566778:AAEbetaNewsBotTokenForTheStandIn002"

    fun connect() {
        // Android's HTTP stack sends PATCH; the JVM's HttpURLConnection needs OkHttp's for it (once per JVM)
        try {
            URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
        } catch (alreadySet: Error) {
        }
        backend.configuredApiUrl = null
        TgBotBackendService.BASE_URL = backend.apiUrl
        TgBotBackendService.activeRefreshToken = ""
        TELEGRAM_API_URL = backend.baseUrl
    }

    /** The last code the stand-in logged on a line containing [about]. */
    fun lastCode(about: String): String =
        Regex("\\d{6}").findAll(log.last { about in it }).last().value

    /** A Telegram user writes [text] to the login bot. */
    fun telegramSays(text: String, userId: Long = 5550001, username: String = "tg_tester") {
        val conn = URL("${backend.baseUrl}/telegram/update").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use {
            it.write("""{"message":{"from":{"id":$userId,"username":"$username","first_name":"Tele"},"text":"$text"}}""".toByteArray())
        }
        check(conn.responseCode == 200)
    }

    fun newEmail() = "user-${UUID.randomUUID().toString().take(8)}@example.com"

    fun register(email: String = newEmail(), password: String = "secret-pass"): BackendTokenData =
        runBlocking { TgBotBackendService.register(email, password, "Tester") }.getOrThrow()

    /** Starts the app as a user who logged in earlier: the tokens are stored. */
    fun launchLoggedIn(tokens: BackendTokenData = register()): ActivityScenario<MainActivity> {
        prefs().edit()
            .putString("user_access_token", tokens.access_token)
            .putString("user_refresh_token", tokens.refresh_token)
            .commit()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    fun prefs() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("mybrain_preferences", Context.MODE_PRIVATE)
}

/**
 * On a device, coroutines of a composition resume on the main thread. The test rule's default
 * dispatcher is unconfined and would resume them on the thread of the last network call.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(effectContext = StandardTestDispatcher())

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Every text the screen shows, one per line. */
fun ComposeTestRule.screenText(): String =
    onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)) }
        .filter { it.isNotEmpty() }.joinToString("\n")
