/*
 * Starts MainActivity logged out and reaches the dashboard by each login route: registering, email
 * sign-in, Google's result handed back through Robolectric, a Telegram PIN and a password reset,
 * plus the error texts of failed attempts. Each success is checked by assertOnDashboardAs against
 * preferences and the live profile.
 */
package com.lannerix.app.mybrain

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.CommonStatusCodes
import com.lannerix.app.mybrain.data.api.TgBotBackendService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The login screen's ways in, typed and pressed from the app's start. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val compose = appComposeRule()
    private lateinit var app: ActivityScenario<MainActivity>

    /**
     * No login here: each test begins on the login screen, with StandIn.connect already called.
     */
    @Before
    fun start() {
        StandIn.connect()
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun close() = app.close()

    // A password with a quote and a backslash, which a JSON body must escape
    private val quotedPassword = "pass \"1234\"\\"

    /**
     * Fields are found by their label; performTextInput appends to whatever is already there.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    private fun press(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Success means four things agree: the dashboard's empty state shows, the saved user name
     * matches, the saved refresh token is the one the service now uses, and the saved access token
     * fetches a profile with the same name.
     */
    private fun assertOnDashboardAs(name: String) {
        compose.waitForText("No bot connected yet")
        val prefs = StandIn.prefs()
        assertEquals(name, prefs.getString("user_name", null))
        assertEquals(TgBotBackendService.activeRefreshToken, prefs.getString("user_refresh_token", null))
        val profile = runBlocking { TgBotBackendService.getProfile(prefs.getString("user_access_token", null)!!) }
        assertEquals(name, profile.getOrThrow().full_name)
    }

    /**
     * Presses the Google button inside the activity, then answers the recorded start-for-result
     * intent through its shadow; null data stands for a cancel.
     */
    private fun googleReturns(resultCode: Int, data: Intent?) = app.onActivity {
        press("Sign in with Google")
        val shadow = shadowOf(it)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, resultCode, data)
    }

    @Test
    fun registerWithBlankNameBecomesCreator() {
        press("Register")
        type("Email", StandIn.newEmail())
        type("Password", quotedPassword)
        press("Create account")
        assertOnDashboardAs("Creator")
    }

    @Test
    fun logInTakesTheNameFromTheProfile() {
        val email = StandIn.newEmail()
        StandIn.register(email, quotedPassword)
        type("Email", email)
        type("Password", quotedPassword)
        press("Sign in")
        assertOnDashboardAs("Tester")
    }

    @Test
    fun googleSignInWithTheAccountHandedBack() {
        googleReturns(Activity.RESULT_OK, Intent()
            .putExtra(GoogleSignIn.EXTRA_EMAIL, StandIn.newEmail())
            .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Grace Hopper")
            .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "google-id-token"))
        assertOnDashboardAs("Grace Hopper")
    }

    @Test
    fun telegramPinFromTheLoginBot() {
        StandIn.telegramSays("/login", userId = 5550002, username = "pin_user")
        type("Telegram PIN", StandIn.lastCode("@pin_user"))
        press("Verify PIN")
        assertOnDashboardAs("Tele")
    }

    // Steps 1 and 2 of the reset: a user's e-mail sent, the code field shown
    private fun requestResetCode(): String {
        val email = StandIn.newEmail()
        StandIn.register(email, "old-pass")
        press("Forgot password?")
        type("Email", email)
        press("Send code")
        compose.waitForText("Reset code successfully dispatched.")
        return email
    }

    @Test
    fun passwordResetByEmailCodeThenLogIn() {
        val email = requestResetCode()
        type("Reset code", StandIn.lastCode(email))
        press("Verify code")
        compose.waitForText("Code verified")
        type("New password", quotedPassword)
        press("Set new password")
        compose.waitForText("Password successfully reset!")
        type("Password", quotedPassword)
        press("Sign in")
        assertOnDashboardAs("Tester")
    }

    @Test
    fun emailLoginErrorsShowTheServersMessage() {
        val email = StandIn.newEmail()
        StandIn.register(email, "pass-1234")
        press("Sign in")
        compose.waitForText("Please enter your email and password.")
        type("Email", email)
        type("Password", "wrong")
        press("Sign in")
        compose.waitForText("Invalid email or password")
        press("Register")
        press("Create account")
        compose.waitForText("Email already registered")
        compose.onNodeWithText("Create account").assertExists()
    }

    @Test
    fun googleCancelAndApiErrorShowTheLaunchersMessages() {
        googleReturns(Activity.RESULT_CANCELED, null)
        compose.waitForText("Google Sign-In was cancelled.")
        googleReturns(Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, CommonStatusCodes.NETWORK_ERROR))
        compose.waitForText("Google Sign-In network error.")
        compose.onNodeWithText("Sign in with Google").assertExists()
    }

    @Test
    fun wrongOrUnconfirmedTelegramPinIsRefused() {
        type("Telegram PIN", "000000")
        press("Verify PIN")
        compose.waitForText("Invalid or expired PIN")
        // A login session's PIN before the user confirmed it in Telegram gives no tokens
        val pending = runBlocking { TgBotBackendService.createTelegramSession() }.getOrThrow()
        // Replaces the rejected 000000 with the PIN of a real session that nobody confirmed.
        compose.onNode(hasSetTextAction() and hasText("000000")).performTextReplacement(pending.pin)
        press("Verify PIN")
        compose.waitForText("Session could not be validated.")
    }

    @Test
    fun wrongResetCodeStaysOnStepTwo() {
        requestResetCode()
        type("Reset code", "000000")
        press("Verify code")
        compose.waitForText("Invalid or expired reset code")
        compose.onNodeWithText("Verify code").assertExists()
    }
}
