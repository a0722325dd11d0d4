/*
 * Stores the user's session and bot list in PreferencesStore and forwards bot actions to
 * TgBotBackendService. botsList and activeBot decode the stored JSON on every preferences
 * emission, so they follow each save, and every write re-encodes the whole list. Each backend call
 * reads the access token from the current preferences at the moment of the call. On creation it
 * registers a token-rotation callback, syncs remote config and starts watching the stored refresh
 * token.
 */
package com.lannerix.app.mybrain.presentation.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lannerix.app.mybrain.data.api.BackendBotData
import com.lannerix.app.mybrain.data.api.BackendBotHealthData
import com.lannerix.app.mybrain.data.api.TgBotBackendService
import com.lannerix.app.mybrain.presentation.tgbot.BotHealthStats
import com.lannerix.app.mybrain.presentation.tgbot.TgBot
import com.lannerix.app.preferences.domain.model.PreferencesKey
import com.lannerix.app.preferences.domain.model.PreferencesStore
import com.lannerix.app.preferences.domain.model.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The bots are kept as JSON under tg_bots_json; backend calls carry the stored access token and
 * the bot's backendId.
 */
class MainViewModel(private val preferences: PreferencesStore) : ViewModel() {
    // The same Json as the backend service, which ignores unknown keys
    val jsonHelper = TgBotBackendService.jsonHelper

    /**
     * Decoding runs on every emission of preferences.data, including emissions caused by unrelated
     * keys.
     */
    val botsList: Flow<List<TgBot>> = preferences.data.map { decodeBots(it) }

    // The selected bot, or the first one when none is selected
    val activeBot: Flow<TgBot?> = preferences.data.map { prefs ->
        val bots = decodeBots(prefs)
        // active_bot_id holds the id as text, as written by selectBot; an id with no matching bot,
        // for example after its deletion, falls back to the first bot, and an empty list gives
        // null.
        bots.find { it.id.toString() == prefs["active_bot_id"] } ?: bots.firstOrNull()
    }

    // Failures of actions the dashboard starts without waiting for them
    val dashboardEffect = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /**
     * Reads the current value rather than a flow, so it reflects the state only at the moment it
     * is read.
     */
    val isLoggedIn: Boolean get() = accessToken().isNotBlank()

    init {
        // Called on the request's own thread; the rotated pair is stored before the retry goes on
        TgBotBackendService.onTokenUpdated = { access, refresh -> runBlocking { saveTokens(access, refresh) } }
        // Both launches run in viewModelScope and are cancelled when the view model is cleared.
        viewModelScope.launch { TgBotBackendService.syncDynamicConfig() }
        viewModelScope.launch {
            // mapNotNull skips states with no stored refresh token and distinctUntilChanged lets
            // each new value through once, so the collector runs only when a different non-null
            // refresh token is stored.
            preferences.data.mapNotNull { it["user_refresh_token"] }.distinctUntilChanged().collect(RefreshTokenCollector)
        }
    }

    /**
     * A missing key gives an empty list; a string that is not a valid bot list makes
     * decodeFromString throw inside the flow.
     */
    private fun decodeBots(prefs: Map<String, String>): List<TgBot> =
        prefs["tg_bots_json"]?.let { jsonHelper.decodeFromString<List<TgBot>>(it) } ?: emptyList()

    /**
     * A missing token becomes an empty string, which is what makes isLoggedIn false.
     */
    private fun accessToken() = preferences.data.value["user_access_token"].orEmpty()

    /**
     * Every change to the bots replaces the whole stored list under tg_bots_json.
     */
    private fun saveBots(bots: List<TgBot>) =
        savePreference(stringPreferencesKey("tg_bots_json"), jsonHelper.encodeToString(bots))

    fun savePreference(key: PreferencesKey<String>, value: String) = preferences.save(key, value)

    /**
     * saveSession returns once the coroutine is launched, before anything is saved; tokens are
     * written first through saveTokens, then the name and email.
     */
    fun saveSession(name: String, email: String, accessToken: String, refreshToken: String) = viewModelScope.launch {
        saveTokens(accessToken, refreshToken)
        savePreference(stringPreferencesKey("user_name"), name)
        savePreference(stringPreferencesKey("user_email"), email)
    }

    /**
     * Stored as the id's text, which is exactly what activeBot compares against.
     */
    fun selectBot(bot: TgBot) = savePreference(stringPreferencesKey("active_bot_id"), bot.id.toString())

    // getMe names the bot, the backend registers it, then it is stored and made active
    suspend fun addBot(token: String): Result<TgBot> = fetchBotFromTelegram(token).mapCatching { bot ->
        val registered = TgBotBackendService.addBot(accessToken(), bot.apiToken, bot.firstName).getOrThrow()
        // The filter drops any stored bot with the same id, so re-adding replaces it instead of
        // duplicating, and the new entry goes last; for example, with A(1), B(2) stored, adding id
        // 2 gives A(1), then the new B.
        bot.copy(backendId = registered.id).also { added ->
            saveBots(botsList.first().filter { it.id != added.id } + added)
            // The bot just added always becomes the active one.
            selectBot(added)
        }
    }

    /**
     * An id not in the list returns silently; the local list changes only after the backend
     * confirms, and it is re-read after the call so that other saves made meanwhile are kept.
     */
    fun deleteBot(id: Long) {
        viewModelScope.launch {
            val bot = botsList.first().find { it.id == id } ?: return@launch
            TgBotBackendService.deleteBot(accessToken(), bot.backendId)
                .onSuccess { saveBots(botsList.first().filter { it.id != id }) }
                .onFailure { dashboardEffect.emit(it.message ?: "Failed to delete bot") }
        }
    }

    suspend fun restartBot(bot: TgBot) = TgBotBackendService.restartBot(accessToken(), bot.backendId)

    suspend fun stopBot(bot: TgBot) = TgBotBackendService.stopBot(accessToken(), bot.backendId)

    /**
     * Starting a bot calls syncBotWebhook with the bot's backendId; restart, stop and start store
     * nothing locally.
     */
    suspend fun startBot(bot: TgBot) = TgBotBackendService.syncBotWebhook(accessToken(), bot.backendId)

    suspend fun updateBotToken(bot: TgBot, newToken: String): Result<BackendBotData> =
        TgBotBackendService.updateBotToken(accessToken(), bot.backendId, newToken).onSuccess {
            // After backend success only the locally stored apiToken of the matching bot is
            // replaced; the returned BackendBotData is not merged into it.
            saveBots(botsList.first().map { if (it.id == bot.id) it.copy(apiToken = newToken) else it })
        }

    suspend fun getBotHealth(bot: TgBot): Result<BackendBotHealthData> =
        TgBotBackendService.getBotHealth(accessToken(), bot.backendId).onSuccess {
            // The flag is true only when is_online and telegram_connected both hold, so a bot that
            // is online but not connected to Telegram counts as not ok; it is passed to
            // updateBotHealth under the local bot id.
            updateBotHealth(
                bot.id,
                it.is_online && it.telegram_connected,
                BotHealthStats(it.status, it.telegram_connected, it.pending_update_count, it.last_error_message)
            )
        }
}
