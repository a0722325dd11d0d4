/*
 * Saves a new access and refresh token pair as two separate string preferences, access token
 * first.
 */
package com.lannerix.app.mybrain.presentation.main

import com.lannerix.app.preferences.domain.model.stringPreferencesKey

suspend fun MainViewModel.saveTokens(newAccess: String, newRefresh: String) {
    savePreference(stringPreferencesKey("user_access_token"), newAccess)
    savePreference(stringPreferencesKey("user_refresh_token"), newRefresh)
}
