package com.lannerix.app.mybrain.presentation.main

import com.lannerix.app.mybrain.data.api.TgBotBackendService

import kotlinx.coroutines.flow.FlowCollector

/**
 * Singleton FlowCollector that hands every emitted refresh token to TgBotBackendService
 * as the active refresh token.
 */
object RefreshTokenCollector : FlowCollector<String> {
    /**
     * Each emitted value replaces the previous active token, so the latest emission wins.
     */
    override suspend fun emit(value: String) {
        TgBotBackendService.activeRefreshToken = value
    }
}
