/*
 * Drop-down in the top bar listing every stored bot. Tapping the current name opens the menu. Each
 * row selects its bot, its trailing Delete button passes the bot's id to onBotDelete, and the last
 * row calls onAddBot. Every action closes the menu before calling back, and expanded is the only
 * state kept here.
 */
package com.lannerix.app.mybrain.presentation.tgbot

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** The active bot's name in the top bar; it opens a list to switch, delete or add a bot. */
@Composable
fun BotSelectorTopBar(
    bots: List<TgBot>,
    activeBot: TgBot?,
    onBotSelected: (TgBot) -> Unit,
    onBotDelete: (Long) -> Unit,
    onAddBot: () -> Unit,
    modifier: Modifier = Modifier
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        // With no active bot the button reads Select bot, even when the list is not empty.
        TextButton(onClick = { expanded = true }) { Text(activeBot?.firstName ?: "Select bot") }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Rows follow the list's order; an empty list leaves only the Add row, and each Delete
            // button carries a content description naming its bot so accessibility services can
            // tell them apart.
            bots.forEach { bot ->
                DropdownMenuItem(
                    text = { Text(bot.firstName) },
                    onClick = {
                        expanded = false
                        onBotSelected(bot)
                    },
                    trailingIcon = {
                        TextButton(
                            onClick = {
                                expanded = false
                                onBotDelete(bot.id)
                            },
                            modifier = Modifier.semantics { contentDescription = "Delete ${bot.firstName}" }
                        ) { Text("Delete") }
                    }
                )
            }
            // Always last, so adding a bot is reachable even with no bots stored.
            DropdownMenuItem(
                text = { Text("Add new bot") },
                onClick = {
                    expanded = false
                    onAddBot()
                }
            )
        }
    }
}
