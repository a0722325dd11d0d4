/*
 * Holds the bot's whole module setup as one serializable value. Four modules have their own config
 * types, and every other module shares ProModuleConfig, built from a key string, a display title
 * and two boolean flags.
 */
package com.lannerix.app.mybrain.presentation.tgbot

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills in any module missing from the
 * input instead of failing. Each ProModuleConfig default passes false as its third argument. The
 * fourth is false for referrals, autoFilter and captchaGate and true for the other ten. Key
 * strings don't always match property names: aiResponder carries ai_assistant and paymentGateway
 * carries payments.
 */
@Serializable
data class TgModulesConfig(
    val welcome: WelcomeModuleConfig = WelcomeModuleConfig(),
    val broadcast: BroadcastModuleConfig = BroadcastModuleConfig(),
    val forceJoin: ForceJoinModuleConfig = ForceJoinModuleConfig(),
    val logs: LogsModuleConfig = LogsModuleConfig(),
    val referrals: ProModuleConfig = ProModuleConfig("referrals", "Referral & Viral Growth Engine", false, false),
    val autoFilter: ProModuleConfig = ProModuleConfig("auto_filter", "Auto Filter & Keyword Responder", false, false),
    val captchaGate: ProModuleConfig = ProModuleConfig("captcha_gate", "Anti-Spam Captcha Gate", false, false),
    val aiResponder: ProModuleConfig = ProModuleConfig("ai_assistant", "AI Smart Auto-Responder", false, true),
    val paymentGateway: ProModuleConfig = ProModuleConfig("payments", "UPI & Payment Gateway", false, true),
    val redeemCodes: ProModuleConfig = ProModuleConfig("redeem_codes", "Vouchers and Redeem Codes", false, true),
    val fileStore: ProModuleConfig = ProModuleConfig("file_store", "Digital Products & File Store", false, true),
    val supportTickets: ProModuleConfig = ProModuleConfig("support_tickets", "2-Way Live Support Tickets", false, true),
    val cryptoPayments: ProModuleConfig = ProModuleConfig("crypto_payments", "Crypto & Web3 Payment Gateway", false, true),
    val autoKick: ProModuleConfig = ProModuleConfig("auto_kick", "VIP Channel Auto-Kick & Revoke", false, true),
    val dailyRewards: ProModuleConfig = ProModuleConfig("daily_rewards", "Daily Check-in & Rewards", false, true),
    val contentProtection: ProModuleConfig = ProModuleConfig("content_protection", "Anti-Leak DRM & Forward Guard", false, true),
    val multiForceJoin: ProModuleConfig = ProModuleConfig("multi_force_join", "Multi-Channel Force Join (5 Channels)", false, true),
)
