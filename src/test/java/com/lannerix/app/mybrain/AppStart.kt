package com.lannerix.app.mybrain

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here: MainActivity under Robolectric, the backend and Telegram stand-in on
 * 127.0.0.1, and the text of the first screen printed. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandIn.connect()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println("=== MainActivity shows ===\n" + compose.screenText())
        }
    }
}
