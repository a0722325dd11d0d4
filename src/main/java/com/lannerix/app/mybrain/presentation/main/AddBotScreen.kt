/*
 * Adds a Telegram bot from a pasted token by calling MainViewModel.addBot in the screen's
 * coroutine scope. On success it pops back to the previous screen, and on failure it shows the
 * exception's message. isAdding disables the button and changes its label while the call runs. A
 * blank token is rejected locally without calling addBot.
 */
package com.lannerix.app.mybrain.presentation.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.lannerix.app.ui.components.common.MyBrainAppBar
import kotlinx.coroutines.launch

/** Connects a bot by its token and goes back to the dashboard, which then shows it. */
@Composable
fun AddBotScreen(navController: NavHostController, viewModel: MainViewModel) {
    // The scope is cancelled when this screen leaves composition, so an addBot still running then
    // is cancelled with it.
    val scope = rememberCoroutineScope()
    // The raw text is passed to addBot untrimmed, so surrounding spaces reach it as typed.
    var token by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf("") }
    var isAdding by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            MyBrainAppBar(title = "Add Bot", actions = {
                TextButton(onClick = { navController.popBackStack() }) { Text("Back") }
            })
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier.padding(paddingValues).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Paste the token that @BotFather gave your bot.")
            OutlinedTextField(
                value = token,
                onValueChange = { token = it },
                label = { Text("Bot token") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                enabled = !isAdding,
                onClick = {
                    if (token.isBlank()) {
                        errorMessage = "Please enter a bot token."
                    } else {
                        // Setting isAdding before launching disables the button for the duration
                        // of the call, so repeated taps cannot start a second addBot.
                        isAdding = true
                        errorMessage = ""
                        scope.launch {
                            // addBot returns a Result, handled with onSuccess and onFailure
                            // instead of a try block, and execution continues to the line below
                            // after either outcome.
                            viewModel.addBot(token)
                                .onSuccess { navController.popBackStack() }
                                .onFailure { errorMessage = it.message ?: "Failed to add bot" }
                            // Reset after either outcome, so a failed attempt re-enables the
                            // button with the error shown.
                            isAdding = false
                        }
                    }
                }
            ) { Text(if (isAdding) "Connecting..." else "Connect bot") }
            // The error stays visible until the next tap on Connect clears it.
            if (errorMessage.isNotEmpty()) {
                Text(errorMessage, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
