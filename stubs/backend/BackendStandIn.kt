/*
 * Stand-in for the services the app talks to and that can't be had here:
 *  - the TG-Bot backend behind TgBotBackendService.BASE_URL (under /api/v1),
 *  - Telegram's Bot API getMe (/bot<token>/getMe), answering the tokens listed in
 *    telegram-bots.json with their bot and any other token with Telegram's 401 error,
 *  - the Telegram side of the login bot (/telegram/update takes a Telegram Update).
 * It keeps real state in memory. What the real server would send by e-mail or through
 * Telegram (reset codes, login PINs) is written to its log, where its user reads it.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class BackendStandIn(
    port: Int = 0,
    private val accessTtlMillis: Long = 15 * 60 * 1000L,
    private val log: (String) -> Unit = { println("[stand-in] $it") },
    dataFile: File = File("stubs/backend/telegram-bots.json")
) {
    private class Fail(val status: Int, message: String) : Exception(message)

    private class User(
        val id: String,
        val email: String,
        var password: String?,
        val fullName: String,
        val telegramId: Long? = null,
        val telegramUsername: String? = null
    )

    private class Module(val id: String, val name: String, val category: String) {
        var enabled = false
        var config: JsonElement? = null
    }

    private class Bot(val id: String, val owner: User, var me: JsonObject, var token: String, val displayName: String) {
        var status = "running"
        val modules = MODULES.map { (id, name, category) -> Module(id, name, category) }
    }

    private class Session(val id: String, val pin: String) {
        var user: User? = null
    }

    private val telegram = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val loginBot = telegram["login_bot"]!!.jsonPrimitive.content
    private val users = mutableListOf<User>()
    private val accessTokens = mutableMapOf<String, Pair<User, Long>>()
    private val refreshTokens = mutableMapOf<String, User>()
    private val bots = mutableListOf<Bot>()
    private val resetCodes = mutableMapOf<String, String>()
    private val resetTokens = mutableMapOf<String, String>()
    private val loginPins = mutableMapOf<String, User>()
    private val sessions = mutableListOf<Session>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl get() = "http://127.0.0.1:${server.address.port}"
    val apiUrl get() = "$baseUrl/api/v1"

    /** What /server/config hands out as api_url: the stand-in's own address unless set. */
    var configuredApiUrl: String? = null

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        log("listening on $baseUrl (API $apiUrl)")
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val text = exchange.requestBody.bufferedReader().readText()
        val (status, answer) = synchronized(this) {
            try {
                val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text)
                when {
                    // Any path under /bot<token>/ gets the getMe answer here, whatever method name
                    // follows the token, unlike Telegram's Bot API, which answers each method
                    // differently.
                    path.startsWith("/bot") -> getMe(path.removePrefix("/bot").substringBefore('/'))
                    path == "/telegram/update" -> 200 to telegramUpdate(body.jsonObject)
                    path.startsWith("/api/v1/") -> 200 to api(
                        exchange.requestMethod,
                        path.removePrefix("/api/v1"),
                        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "),
                        body
                    )
                    else -> throw Fail(404, "Not found")
                }
            } catch (e: Fail) {
                e.status to failure(e.message!!)
            } catch (e: Exception) {
                400 to failure("Malformed request: ${e.message}")
            }
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun failure(message: String) = obj("success" to false, "message" to message, "error" to message)

    private fun ok(data: JsonElement?, message: String = "OK") = obj("success" to true, "data" to data, "message" to message)

    // Telegram Bot API: getMe for a listed token, else Telegram's own 401 answer
    private fun getMe(token: String): Pair<Int, JsonObject> {
        val me = telegramBot(token)
            ?: return 401 to obj("ok" to false, "error_code" to 401, "description" to "Unauthorized")
        return 200 to obj("ok" to true, "result" to me)
    }

    private fun telegramBot(token: String): JsonObject? =
        telegram["bots"]!!.jsonArray.map { it.jsonObject }
            .find { bot -> bot["tokens"]!!.jsonArray.any { it.jsonPrimitive.content == token } }
            ?.let { bot -> JsonObject(bot - "tokens" + ("is_bot" to JsonPrimitive(true))) }

    // A Telegram user writes to the login bot: /login asks for a dashboard PIN, /start <id> confirms a session
    private fun telegramUpdate(update: JsonObject): JsonObject {
        val message = update["message"]!!.jsonObject
        val from = message["from"]!!.jsonObject
        val telegramId = from["id"]!!.jsonPrimitive.long
        val username = from["username"]?.jsonPrimitive?.contentOrNull
        val user = users.find { it.telegramId == telegramId } ?: User(
            newId(), "tg$telegramId@telegram.local", null,
            from["first_name"]?.jsonPrimitive?.contentOrNull.orEmpty(), telegramId, username
        ).also { users += it }
        val text = message["text"]?.jsonPrimitive?.contentOrNull.orEmpty().trim()
        when {
            text == "/login" -> {
                val pin = newCode()
                loginPins[pin] = user
                log("Telegram @$loginBot -> @$username: your dashboard login PIN is $pin")
            }
            text.startsWith("/start ") -> {
                val session = sessions.find { it.id == text.removePrefix("/start ").trim() }
                session?.user = user
                log("Telegram @$loginBot -> @$username: " + if (session != null) "login confirmed" else "this login link has expired")
            }
            else -> log("Telegram @$loginBot -> @$username: send /login to get a dashboard PIN")
        }
        return obj("ok" to true)
    }

    private fun api(method: String, path: String, auth: String?, body: JsonElement): JsonObject {
        val fields = body as? JsonObject ?: JsonObject(emptyMap())
        fun field(name: String) = fields[name]?.jsonPrimitive?.contentOrNull.orEmpty()
        val email = field("email").trim().lowercase()
        when ("$method $path") {
            "GET /server/config" -> return ok(obj("api_url" to (configuredApiUrl ?: apiUrl)))
            "POST /auth/register" -> {
                if (email.isBlank() || field("password").isBlank()) throw Fail(400, "Email and password are required")
                if (users.any { it.email == email }) throw Fail(409, "Email already registered")
                val user = User(newId(), email, field("password"), field("full_name"))
                users += user
                return ok(issueTokens(user), "Account created")
            }
            "POST /auth/login" -> {
                val user = users.find { it.email == email && it.password != null && it.password == field("password") }
                    ?: throw Fail(401, "Invalid email or password")
                return ok(issueTokens(user))
            }
            "POST /auth/google" -> {
                if (email.isBlank()) throw Fail(400, "Google account has no email")
                val user = users.find { it.email == email }
                    ?: User(newId(), email, null, field("full_name")).also { users += it }
                return ok(issueTokens(user))
            }
            "POST /auth/refresh" -> {
                val user = refreshTokens.remove(field("refresh_token")) ?: throw Fail(401, "Invalid refresh token")
                return ok(issueTokens(user))
            }
            "POST /auth/forgot-password" -> {
                if (users.none { it.email == email && it.password != null }) throw Fail(404, "No account with this email")
                val code = newCode()
                resetCodes[email] = code
                log("E-mail to $email: your password reset code is $code")
                return ok(obj("email" to email), "Reset code sent to $email")
            }
            "POST /auth/verify-reset-code" -> {
                if (resetCodes[email] == null || resetCodes[email] != field("code").trim()) throw Fail(400, "Invalid or expired reset code")
                resetCodes -= email
                val resetToken = UUID.randomUUID().toString()
                resetTokens[email] = resetToken
                return ok(obj("reset_token" to resetToken))
            }
            "POST /auth/reset-password" -> {
                if (resetTokens[email] == null || resetTokens[email] != field("reset_token")) throw Fail(400, "Invalid or expired reset token")
                if (field("new_password").isBlank()) throw Fail(400, "New password is required")
                resetTokens -= email
                users.first { it.email == email }.password = field("new_password")
                return ok(null, "Password reset successfully")
            }
            "POST /auth/telegram/session" -> {
                val session = Session(UUID.randomUUID().toString(), newCode())
                sessions += session
                return ok(obj(
                    "session_id" to session.id, "pin" to session.pin, "bot_username" to loginBot,
                    "deep_link" to "https://t.me/$loginBot?start=${session.id}", "expires_in" to 300
                ))
            }
            "POST /auth/telegram/dashboard/verify" -> {
                val pin = field("pin").trim()
                loginPins.remove(pin)?.let { return ok(sessionStatus(null, pin, it)) }
                val session = sessions.find { it.pin == pin } ?: throw Fail(400, "Invalid or expired PIN")
                return ok(sessionStatus(session, pin, session.user))
            }
        }
        if (method == "GET" && path.startsWith("/auth/telegram/session/")) {
            val session = sessions.find { it.id == path.substringAfterLast('/') } ?: throw Fail(404, "Session not found")
            return ok(sessionStatus(session, session.pin, session.user))
        }

        val user = authenticated(auth)
        when ("$method $path") {
            "GET /users/me" -> return ok(userJson(user))
            "DELETE /users/me" -> {
                users -= user
                bots.removeAll { it.owner == user }
                accessTokens.values.removeAll { it.first == user }
                refreshTokens.values.removeAll { it == user }
                return ok(null, "Account deleted")
            }
            "GET /bots" -> return ok(JsonArray(bots.filter { it.owner == user }.map(::botJson)))
            "POST /bots" -> {
                val token = field("telegram_bot_token").trim()
                val me = telegramBot(token) ?: throw Fail(400, "Invalid Telegram bot token")
                if (bots.any { it.owner == user && it.me["id"] == me["id"] }) throw Fail(409, "Bot already registered")
                val bot = Bot(newId(), user, me, token, field("display_name").ifBlank { me["first_name"]!!.jsonPrimitive.content })
                bots += bot
                return ok(botJson(bot), "Bot added")
            }
        }
        val match = Regex("/(registry/)?bots/([^/]+)(/.*)?").matchEntire(path) ?: throw Fail(404, "Not found")
        val bot = bots.find { it.id == match.groupValues[2] && it.owner == user } ?: throw Fail(404, "Bot not found")
        val action = match.groupValues[1].removeSuffix("/") + match.groupValues[3]
        when ("$method $action") {
            "DELETE " -> {
                bots -= bot
                return ok(null, "Bot deleted")
            }
            "GET /health" -> return ok(healthJson(bot))
            "POST /restart", "POST /sync" -> {
                bot.status = "running"
                return ok(botJson(bot), if (action == "/sync") "Webhook synced" else "Bot restarted")
            }
            "POST /stop" -> {
                if (bot.status == "stopped") throw Fail(409, "Bot is already stopped")
                bot.status = "stopped"
                return ok(botJson(bot), "Bot stopped")
            }
            "PATCH /token" -> {
                val token = field("telegram_bot_token").trim()
                val me = telegramBot(token) ?: throw Fail(400, "Invalid Telegram bot token")
                if (me["id"] != bot.me["id"]) throw Fail(400, "Token belongs to another bot")
                bot.token = token
                bot.me = me
                return ok(botJson(bot), "Token updated")
            }
            "GET registry/modules" -> return ok(JsonArray(bot.modules.map {
                obj("id" to it.id, "name" to it.name, "category" to it.category,
                    "is_enabled" to it.enabled, "is_installed" to (it.enabled || it.config != null))
            }))
        }
        val moduleMatch = Regex("/modules/([^/]+)/(toggle|config)").matchEntire(action) ?: throw Fail(404, "Not found")
        val module = bot.modules.find { it.id == moduleMatch.groupValues[1] } ?: throw Fail(404, "Module not found")
        when ("$method ${moduleMatch.groupValues[2]}") {
            "PATCH toggle" -> module.enabled = fields["enabled"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                ?: throw Fail(400, "enabled must be true or false")
            "PUT config" -> module.config = body
            else -> throw Fail(405, "Method not allowed")
        }
        return ok(null, "Module updated")
    }

    private fun authenticated(auth: String?): User {
        val (user, expiresAt) = accessTokens[auth.orEmpty()] ?: throw Fail(401, "Not authenticated")
        if (System.currentTimeMillis() > expiresAt) throw Fail(401, "Access token expired")
        return user
    }

    private fun issueTokens(user: User): JsonObject {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = user to System.currentTimeMillis() + accessTtlMillis
        refreshTokens[refresh] = user
        return obj("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer", "expires_in" to accessTtlMillis / 1000)
    }

    private fun sessionStatus(session: Session?, pin: String, user: User?): JsonObject {
        if (user == null) return obj("status" to "pending", "session_id" to session?.id, "pin" to pin)
        session?.let { sessions -= it }
        return JsonObject(issueTokens(user) + obj("status" to "authorized", "session_id" to session?.id, "pin" to pin, "user" to userJson(user)))
    }

    private fun userJson(user: User) = obj(
        "id" to user.id, "email" to user.email, "full_name" to user.fullName, "status" to "active",
        "telegram_username" to user.telegramUsername, "telegram_user_id" to user.telegramId
    )

    private fun botJson(bot: Bot) = obj(
        "id" to bot.id, "telegram_bot_id" to bot.me["id"], "username" to bot.me["username"],
        "display_name" to bot.displayName, "status" to bot.status
    )

    private fun healthJson(bot: Bot): JsonObject {
        val running = bot.status == "running"
        return obj(
            "bot_id" to bot.id, "username" to bot.me["username"], "name" to bot.displayName, "status" to bot.status,
            "is_online" to running, "telegram_connected" to (telegramBot(bot.token) != null),
            "webhook_url" to if (running) "$baseUrl/telegram/bots/${bot.id}/webhook" else null,
            "pending_update_count" to 0, "can_join_groups" to (bot.me["can_join_groups"] ?: false)
        )
    }

    private fun newId() = UUID.randomUUID().toString().take(8)

    private fun newCode() = Random.nextInt(100000, 1000000).toString()

    private fun obj(vararg fields: Pair<String, Any?>) = JsonObject(fields.associate { (key, value) -> key to json(value) })

    private fun json(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> error("no JSON for $value")
    }

    private companion object {
        val MODULES = listOf(
            Triple("welcome", "Welcome Message", "engagement"),
            Triple("broadcast", "Broadcast", "messaging"),
            Triple("force_join", "Force Join", "growth"),
            Triple("logs", "Logs", "monitoring")
        )
    }
}
