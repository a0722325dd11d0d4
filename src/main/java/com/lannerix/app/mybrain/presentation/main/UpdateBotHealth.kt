/*
 * Reads the bot list once, updates isOk and healthStats on entries matching botId, and saves the
 * whole list back as JSON. An unknown id saves the list unchanged.
 */
package com.lannerix.app.mybrain.presentation.main

import com.lannerix.app.mybrain.presentation.tgbot.BotHealthStats
import com.lannerix.app.preferences.domain.model.stringPreferencesKey

import kotlinx.coroutines.flow.first

suspend fun MainViewModel.updateBotHealth(botId: Long, isOk: Boolean, stats: BotHealthStats) {
    val currentList = botsList.first()
    val updatedList = currentList.map { 
        if (it.id == botId) it.copy(isOk = isOk, healthStats = stats) else it 
    }
    savePreference(
        stringPreferencesKey("tg_bots_json"),
        jsonHelper.encodeToString(updatedList)
    )
}
