/*
 * Renders the Telegram-bot dashboard from two view-model streams: the list of bots and the
 * currently active bot. The top bar lets the user select, delete or add a bot. A lazy column of
 * cards shows figures taken from the active bot. Every user action is passed to MainViewModel or
 * to navigation. The only local state is a flag that opens the bot-management dialog, which acts
 * on whichever bot is active at that moment.
 */
package com.lannerix.app.mybrain.presentation.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.lannerix.app.mybrain.presentation.tgbot.BotHealthCard
import com.lannerix.app.mybrain.presentation.tgbot.BotSelectorTopBar
import com.lannerix.app.mybrain.presentation.tgbot.RecentActivityCard
import com.lannerix.app.mybrain.presentation.tgbot.TgAnalysesCard
import com.lannerix.app.mybrain.presentation.tgbot.TgBotOverviewCard
import com.lannerix.app.mybrain.presentation.tgbot.TgMetricsGrid
import com.lannerix.app.mybrain.presentation.tgbot.dialogs.ManageBotDialog
import com.lannerix.app.ui.components.common.MyBrainAppBar
import com.lannerix.app.ui.navigation.Screen
import kotlinx.coroutines.flow.collectLatest
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun DashboardScreen(
    navController: NavHostController,
    viewModel: MainViewModel = koinViewModel()
) {
    // Until the flows emit, the screen renders with no bots and a null active bot, so every card
    // below must handle that empty state.
    val bots by viewModel.botsList.collectAsStateWithLifecycle(initialValue = emptyList())
    val activeBot by viewModel.activeBot.collectAsStateWithLifecycle(initialValue = null)

    // Held with remember, so the flag lasts only while this composition is alive and starts closed
    // each time the screen is entered.
    var showManageBotDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            MyBrainAppBar(
                title = "TGBOT Builder",
                actions = {
                    BotSelectorTopBar(
                        bots = bots,
                        activeBot = activeBot,
                        onBotSelected = { viewModel.selectBot(it) },
                        onBotDelete = { viewModel.deleteBot(it) },
                        onAddBot = { navController.navigate(Screen.AddBotScreen) },
                        modifier = Modifier.padding(end = 8.dp)
                    )
                }
            )
        }
    ) { paddingValues ->

        LaunchedEffect(true) {
            viewModel.dashboardEffect.collectLatest { }
        }

        LazyColumn(
            contentPadding = paddingValues
        ) {
            item {
                // "Add" navigates the same way as the top-bar action, while "Manage" only opens
                // the dialog shown at the bottom of this scaffold.
                TgBotOverviewCard(
                    activeBot = activeBot,
                    totalBots = bots.size,
                    onAddBotClick = { navController.navigate(Screen.AddBotScreen) },
                    onManageClick = { showManageBotDialog = true }
                )
            }

            item {
                // The active-bot count is derived from the selected bot only: an online active bot
                // gives 1, and an offline or missing one gives 0, whatever bots.size is.
                TgMetricsGrid(
                    totalBots = bots.size,
                    activeBots = if (activeBot?.isOnline == true) 1 else 0,
                    totalUsers = activeBot?.userCount ?: 0,
                    messagesSent = activeBot?.messagesSentCount ?: 0L
                )
            }

            item {
                // The card receives the bot to check, so the health request always targets the bot
                // it passes back.
                BotHealthCard(
                    activeBot = activeBot,
                    onCheckHealth = { viewModel.getBotHealth(it) }
                )
            }

            item {
                // With no active bot, the user limit falls back to 500 and the counts fall back to
                // zero.
                TgAnalysesCard(
                    totalUsers = activeBot?.userCount ?: 0,
                    maxUsers = activeBot?.maxUsers ?: 500,
                    messagesSent = activeBot?.messagesSentCount ?: 0L
                )
            }

            item {
                // A missing bot shows an empty activity list rather than hiding the card.
                RecentActivityCard(
                    activities = activeBot?.recentActivities ?: emptyList()
                )
            }

            item {
                // Adds room after the last card so it is not flush against the bottom edge.
                Spacer(modifier = Modifier.height(32.dp))
            }
        }

        // activeBot is a delegated property, so Kotlin cannot smart-cast it after this null check;
        // the calls below therefore use !!.
        if (showManageBotDialog && activeBot != null) {
            ManageBotDialog(
                bot = activeBot!!,
                onDismiss = { showManageBotDialog = false },
                onDeleteBot = { viewModel.deleteBot(activeBot!!.id) },
                onRestartBot = { viewModel.restartBot(activeBot!!) },
                onStopBot = { viewModel.stopBot(activeBot!!) },
                onStartBot = { viewModel.startBot(activeBot!!) },
                onUpdateToken = { newToken ->
                    val result = viewModel.updateBotToken(activeBot!!, newToken)
                    if (result.isSuccess) {
                        Result.success(Unit)
                    } else {
                        // The view-model result is turned into a Result<Unit> for the dialog, and
                        // a failure that carries no exception gets a generic message.
                        Result.failure(result.exceptionOrNull() ?: Exception("Failed to update token"))
                    }
                },
                onGetHealth = { viewModel.getBotHealth(activeBot!!) }
            )
        }
    }
}
