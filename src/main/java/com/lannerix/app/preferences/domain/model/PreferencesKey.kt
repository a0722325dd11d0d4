package com.lannerix.app.preferences.domain.model

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Names one stored preference; T is the type of its value. */
data class PreferencesKey<T>(val name: String)

fun stringPreferencesKey(name: String): PreferencesKey<String> = PreferencesKey(name)

/** Plain store over the platform's SharedPreferences; data holds every stored value. */
class PreferencesStore(context: Context) {
    private val prefs = context.getSharedPreferences("mybrain_preferences", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(prefs.all.mapValues { it.value.toString() })
    val data: StateFlow<Map<String, String>> = state

    fun save(key: PreferencesKey<String>, value: String) {
        prefs.edit().putString(key.name, value).apply()
        state.update { it + (key.name to value) }
    }
}
