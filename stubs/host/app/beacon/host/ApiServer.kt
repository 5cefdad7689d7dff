// Stands in for the Beacon API server: in-memory, on 127.0.0.1, with the API's rules (host side: tests and the start launcher).
package app.beacon.host

import app.beacon.core.api.models.*
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The Beacon API on 127.0.0.1 (ephemeral port) under [url]: in-memory state, Gson JSON with the app's models,
 * errors as `{"message": ...}`. Operator steps that no app call makes are plain methods (admit, suspend, ...).
 */
class ApiServer {
    private enum class St { SIGNED_OUT, TOTP_SETUP, TOTP, AWAITING_APPROVAL, SUSPENDED, WAITLISTED, READY }

    private class Fail(val status: Int, message: String) : Exception(message)
    private class Session(val token: String, val user: String, val device: String, val deviceName: String, var state: St) {
        var challenge: String? = null
    }
    private class Call(val args: List<String>, val query: Map<String, String>, val raw: ByteArray, val s: Session?) {
        val obj: JsonObject by lazy { JsonParser.parseString(String(raw)).asJsonObject }
        val arg get() = args[0]
        fun str(k: String) = obj.str(k)
    }
    private class Route(val method: String, val parts: List<String>, val states: Set<St>, val h: Call.() -> Any?)

    private class User(val id: String, val no: Int, var handle: String, var name: String) {
        var bio: String? = null
        var salt = ""
        var hash: String? = null
        var waitlisted = false
        var suspension: Suspension? = null
        var totp: String? = null
        var pendingTotp: String? = null
        var recovery = mutableSetOf<String>()
        val devices = linkedMapOf<String, Device>()
        val pending = linkedMapOf<String, Device>()
        var avatar: Pair<String, ByteArray>? = null
        var banner: Pair<String, ByteArray>? = null
        var availability = AvailabilityValue()
        var settings = Settings(true, true, true, true, true, true)
        var keys: String? = null
        val friends = mutableSetOf<String>()
        val blocks = mutableSetOf<String>()
        val mutes = mutableSetOf<String>()
        val follows = mutableSetOf<String>()
        val badges = mutableListOf<Badge>()
        var shown = listOf<String>()
        var official: OfficialStatus.Status? = null
        val groups = linkedMapOf<String, Group>()
    }
    private class Passkey(val id: String, val user: String, val key: PublicKey, val createdAt: Long)
    private class Code(val code: String, val owner: String, var usedBy: String? = null)
    private class FriendInvite(val owner: String, val expiresAt: Long)
    private class Event(val id: String, val owner: String, val c: OfficialEventCreate) {
        var cancelled = false
        var image: Pair<String, ByteArray>? = null
        val joined = mutableSetOf<String>()
        val announcements = mutableListOf<String>()
    }

    private val gson = Gson()
    private lateinit var http: HttpServer
    private var seq = 0
    private val users = linkedMapOf<String, User>()
    private val sessions = mutableMapOf<String, Session>()
    private val passkeys = linkedMapOf<String, Passkey>()
    private val challenges = mutableSetOf<String>()
    private val codes = linkedMapOf<String, Code>()
    private val friendInvites = mutableMapOf<String, FriendInvite>()
    private val requests = mutableSetOf<Pair<String, String>>()
    private val events = linkedMapOf<String, Event>()
    private val routes = mutableListOf<Route>()
    private var release = 60 to "1.0.1"
    private var apk = "beacon-1.0.1".toByteArray()

    /** Reports sent with `POST /reports`, oldest first. */
    val reports = mutableListOf<ReportCreate>()
    /** Official post images by post id, for `GET /official-posts/{id}/image`. */
    val postImages = mutableMapOf<String, ByteArray>()
    /** One-time signup tokens that let a registration skip the waitlist. */
    val signupTokens = mutableSetOf<String>()

    val url: String get() = "${root}v1"
    /** Where the published version's APK is served; each version has its own path. */
    val apkUrl: String get() = "${root}app/beacon-${release.second}.apk"
    private val root get() = "http://127.0.0.1:${http.address.port}/"

    fun start(): ApiServer = apply {
        System.setProperty("sun.net.httpserver.nodelay", "true") // else each answer waits ~40 ms for a delayed ACK
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun stop() = http.stop(0)

    // Operator steps (no HTTP) --------------------------------------------------------------

    /** Takes [handle] off the waitlist; its waiting sessions go on to TOTP setup. */
    @Synchronized fun admit(handle: String) {
        val u = byHandle(handle)
        u.waitlisted = false
        sessionsOf(u).filter { it.state == St.WAITLISTED }.forEach { it.state = St.TOTP_SETUP }
    }

    /** Suspends [handle]: every session of it becomes SUSPENDED. */
    @Synchronized fun suspend(handle: String, reason: String) {
        val u = byHandle(handle)
        u.suspension = Suspension(reason)
        sessionsOf(u).forEach { it.state = St.SUSPENDED }
    }

    /** Accepts the appeal of [handle]: the suspension is lifted and its sessions are ready again. */
    @Synchronized fun acceptAppeal(handle: String) {
        val u = byHandle(handle)
        u.suspension = (u.suspension ?: Suspension()).copy(lifted = true)
        sessionsOf(u).filter { it.state == St.SUSPENDED }.forEach { it.state = St.READY }
    }

    /** Publishes a newer app version whose APK is [apk]. */
    @Synchronized fun publish(version: Int, name: String, apk: ByteArray) {
        release = version to name
        this.apk = apk
    }

    /** A ready user (no TOTP) with one approved device, "host-<handle>"; returns its id. */
    @Synchronized fun createUser(handle: String, name: String, password: String): String {
        val u = newUser(handle, name, password)
        approve(u, "host-$handle", "Host")
        return u.id
    }

    /** A new READY session of [handle] on its device "host-<handle>", to drive `Api` as that user. */
    @Synchronized fun session(handle: String): String {
        val u = byHandle(handle)
        approve(u, "host-$handle", "Host")
        return session(u, "host-$handle", "Host", St.READY).session!!
    }

    @Synchronized fun makeOfficial(handle: String) {
        byHandle(handle).official = OfficialStatus.Status.APPROVED
    }

    /** Mints a signup invite code owned by [handle], as "ABCD-1234". */
    @Synchronized fun signupCode(handle: String): String = mint(byHandle(handle)).code

    // HTTP ----------------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        val (status, body, type) = try {
            synchronized(this) { dispatch(ex) }
        } catch (e: Exception) {
            val status = when (e) {
                is Fail -> e.status
                is JsonParseException, is IllegalStateException, is IllegalArgumentException, is NullPointerException -> 400
                else -> 500.also { e.printStackTrace() }
            }
            Triple(status, json(mapOf("message" to (e.message ?: "bad request"))), JSON)
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
        ex.close()
    }

    private fun dispatch(ex: HttpExchange): Triple<Int, ByteArray, String> {
        val raw = ex.requestBody.readBytes()
        val path = ex.requestURI.rawPath
        if (ex.requestMethod == "GET" && root + path.removePrefix("/") == apkUrl) return Triple(200, apk, "application/vnd.android.package-archive")
        val parts = path.removePrefix("/v1/").takeIf { path.startsWith("/v1/") }?.trim('/')?.split('/')?.map(::decode)
            ?: fail(404, "not found")
        val args = mutableListOf<String>()
        val route = routes.firstOrNull { r ->
            args.clear()
            r.method == ex.requestMethod && r.parts.size == parts.size &&
                r.parts.indices.all { i -> if (r.parts[i] == "{}") args.add(parts[i]) else r.parts[i] == parts[i] }
        } ?: fail(404, "not found")
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val s = token?.let { sessions[it] }
        if (St.SIGNED_OUT !in route.states) {
            if (s == null) fail(401, "ログインしてください")
            if (s.state !in route.states) fail(403, "この操作はできません")
        }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        return when (val out = route.h(Call(args, query, raw, s))) {
            is ByteArray -> Triple(200, out, "image/jpeg")
            null, is Unit, is Boolean -> Triple(200, "{}".toByteArray(), JSON)
            else -> Triple(200, json(out), JSON)
        }
    }

    /** Adds a route: "METHOD a/{}/b"; [states] the session states that may call it (none: READY; SIGNED_OUT: no session needed). */
    private fun on(spec: String, vararg states: St, h: Call.() -> Any?) {
        routes += Route(spec.substringBefore(' '), spec.substringAfter(' ').split('/'), states.toSet().ifEmpty { setOf(St.READY) }, h)
    }

    private val Call.me: User get() = users.getValue(s!!.user)
    private inline fun <reified T> Call.body(): T = gson.fromJson(String(raw), T::class.java) ?: fail(400, "bad request")

    // Rules ---------------------------------------------------------------------------------

    private fun newUser(handle: String, name: String, password: String?): User {
        if (!validHandle(handle)) fail(400, "IDの形式が違います")
        if (taken(handle)) fail(409, "このIDは使われています")
        val no = ++seq
        return User("u$no", no, handle, name).also { u ->
            password?.let { u.salt = b64(random(16)); u.hash = hash(u.salt, it) }
            users[u.id] = u
        }
    }

    private fun approve(u: User, device: String, name: String) {
        u.pending.remove(device)
        u.devices.getOrPut(device) { Device(device, name, now() / 1000) }
    }

    private fun session(u: User, device: String, name: String, state: St): AuthResult {
        val token = b64(random(32))
        sessions[token] = Session(token, u.id, device, name, state)
        return AuthResult(token, state.name)
    }

    /** A password or passkey login: a new session in the state the account and this device lead to. */
    private fun Call.signIn(u: User): AuthResult {
        val device = str("device") ?: fail(400, "端末がありません")
        val name = str("deviceName") ?: "Android"
        val state = when {
            u.suspension?.lifted == false -> St.SUSPENDED
            u.waitlisted -> St.WAITLISTED
            u.totp != null -> if (device in u.devices) St.READY else St.TOTP
            device !in u.devices && u.devices.isNotEmpty() -> St.AWAITING_APPROVAL.also { u.pending[device] = Device(device, name, now() / 1000) }
            else -> St.READY.also { approve(u, device, name) }
        }
        return session(u, device, name, state)
    }

    private fun newRecoveryCodes(u: User): List<String> {
        u.recovery = MutableList(10) { "%08d".format(rnd.nextInt(100_000_000)) }.toMutableSet()
        return shownCodes(u)
    }

    private fun shownCodes(u: User) = u.recovery.map { "${it.take(4)}-${it.drop(4)}" }

    private fun useRecoveryCode(u: User, code: String?) = u.recovery.remove(code.orEmpty().filter { it != '-' && !it.isWhitespace() })

    private fun totpOk(secret: String?, code: String?) =
        secret != null && (-1..1).any { totp(secret, now() + it * 30_000L) == code?.trim() }

    private fun mint(u: User): Code {
        val c = (1..8).map { ALNUM[rnd.nextInt(ALNUM.length)] }.joinToString("")
        return Code("${c.take(4)}-${c.drop(4)}", u.id).also { codes[c] = it }
    }

    private fun signupInvite(c: Code) = SignupInvite(c.code, "https://lantern-hub.example/j/${c.code}", c.usedBy?.let { users[it]?.handle })

    private fun unlink(a: User, b: User) {
        a.friends -= b.id; b.friends -= a.id
        requests -= a.id to b.id; requests -= b.id to a.id
    }

    private fun befriend(a: User, b: User) {
        unlink(a, b)
        a.friends += b.id; b.friends += a.id
    }

    private fun blocked(a: User, b: User) = b.id in a.blocks || a.id in b.blocks
    private fun user(id: String) = users[id] ?: fail(404, "ユーザーが見つかりません")
    private fun byHandle(handle: String) = users.values.firstOrNull { it.handle == handle } ?: error("no user @$handle")
    private fun taken(handle: String) = users.values.any { it.handle == handle }
    private fun sessionsOf(u: User) = sessions.values.filter { it.user == u.id }
    private fun found(u: User) = FoundUser(u.id, u.handle, u.name)
    private fun found(id: String) = found(users.getValue(id))
    private fun official(u: User, me: User) = Official(u.id, u.handle, u.name, u.id in me.follows)
    private fun officialUser(id: String) = users[id]?.takeIf { it.official == OfficialStatus.Status.APPROVED } ?: fail(404, "公式アカウントが見つかりません")
    private fun event(id: String) = events[id] ?: fail(404, "イベントが見つかりません")
    private fun Call.ownEvent() = event(arg).also { if (it.owner != me.id) fail(403, "主催者だけができます") }
    private fun summary(e: Event, me: User) = OfficialEvent(e.id, e.owner, e.c.title, e.c.startsAt, e.image?.first, me.id in e.joined, e.cancelled)

    private fun Call.image(maxBytes: Int): Pair<String, ByteArray> {
        if (raw.isEmpty()) fail(400, "画像がありません")
        if (raw.size > maxBytes) fail(413, "画像が大きすぎます")
        return "${++seq}" to raw
    }

    /** The challenge in a WebAuthn client data JSON of [type]. */
    private fun challenge(clientData: ByteArray, type: String): String? {
        val c = JsonParser.parseString(String(clientData)).asJsonObject
        return c.str("challenge").takeIf { c.str("type") == type }
    }

    init {
        // Sign-up and sign-in
        on("GET auth/handles/{}", St.SIGNED_OUT) { mapOf("available" to (validHandle(arg) && !taken(arg))) }
        on("POST auth/register", St.SIGNED_OUT) {
            val handle = str("handle").orEmpty()
            val (device, name) = (str("device") ?: fail(400, "端末がありません")) to (str("deviceName") ?: "Android")
            val code = str("inviteCode")?.let { codes[norm(it)] }?.takeIf { it.usedBy == null }
            val token = str("signupToken")?.takeIf { it in signupTokens }
            val u = newUser(handle, str("name")?.takeIf { it.isNotBlank() } ?: handle, str("password"))
            code?.usedBy = u.id
            token?.let { signupTokens -= it }
            u.waitlisted = code == null && token == null
            if (obj.get("official")?.asBoolean == true) u.official = OfficialStatus.Status.PENDING
            approve(u, device, name)
            session(u, device, name, if (u.waitlisted) St.WAITLISTED else St.TOTP_SETUP)
        }
        on("POST auth/login", St.SIGNED_OUT) {
            val u = users.values.firstOrNull { it.handle == str("handle") }
            if (u?.hash == null || hash(u.salt, str("password").orEmpty()) != u.hash) fail(401, "IDかパスワードが違います")
            signIn(u)
        }
        on("POST auth/logout", St.SIGNED_OUT) { s?.let { sessions.remove(it.token) } }

        // TOTP and recovery codes
        on("POST auth/totp/setup", St.TOTP_SETUP, St.WAITLISTED, St.READY) {
            val u = me
            val secret = u.pendingTotp ?: base32(random(20)).also { u.pendingTotp = it }
            TotpSetup(secret, "otpauth://totp/Beacon:@${u.handle}?secret=$secret&issuer=Beacon")
        }
        on("POST auth/totp/verify", St.TOTP_SETUP, St.TOTP, St.READY) {
            val u = me
            val s = s!!
            if (s.state == St.TOTP) {
                if (!totpOk(u.totp, str("code"))) fail(401, WRONG_CODE)
                approve(u, s.device, s.deviceName)
                s.state = St.READY
                return@on AuthResult(state = "READY")
            }
            if (!totpOk(u.pendingTotp, str("code"))) fail(401, WRONG_CODE)
            u.totp = u.pendingTotp
            u.pendingTotp = null
            // From settings (READY) the app does not show codes again: the ones the user saved stay valid.
            val codes = if (s.state == St.READY && u.recovery.isNotEmpty()) shownCodes(u) else newRecoveryCodes(u)
            AuthResult(state = if (s.state == St.TOTP_SETUP) "RECOVERY_CODES" else "READY", recoveryCodes = codes)
                .also { s.state = St.READY }
        }
        on("POST auth/totp/skip", St.TOTP_SETUP) {
            s!!.state = St.READY
            AuthResult(state = "RECOVERY_CODES", recoveryCodes = newRecoveryCodes(me))
        }
        on("POST auth/recovery", St.TOTP) {
            if (!useRecoveryCode(me, str("code"))) fail(401, WRONG_CODE)
            approve(me, s!!.device, s.deviceName)
            s.state = St.READY
            AuthResult(state = "READY")
        }

        // Device approval
        on("POST auth/approve-self", St.AWAITING_APPROVAL) {
            if (!useRecoveryCode(me, str("code"))) fail(403, WRONG_CODE)
            approve(me, s!!.device, s.deviceName)
            s.state = St.READY
            AuthResult(state = "READY")
        }
        on("GET auth/approval", St.AWAITING_APPROVAL, St.READY) {
            val s = s!!
            when (s.device) {
                in me.devices -> AuthResult(state = "READY").also { s.state = St.READY }
                in me.pending -> AuthResult(state = "AWAITING_APPROVAL")
                else -> AuthResult(state = "SIGNED_OUT").also { sessions.remove(s.token) }
            }
        }
        on("GET devices/pending") { DeviceList(me.pending.values.toList()) }
        on("POST devices/{}/approve") { val d = me.pending[arg] ?: fail(404, "端末が見つかりません"); approve(me, d.id, d.name) }
        on("POST devices/{}/reject") { me.pending.remove(arg) ?: fail(404, "端末が見つかりません"); Unit }
        on("GET devices") { DeviceList(me.devices.values.toList()) }
        on("DELETE devices/{}") {
            val u = me
            u.devices.remove(arg) ?: fail(404, "端末が見つかりません")
            sessionsOf(u).filter { it.device == arg }.forEach { sessions.remove(it.token) }
        }

        // Passkeys
        on("POST auth/passkeys/register-options", St.TOTP_SETUP, St.WAITLISTED, St.READY) {
            val u = me
            val c = b64(random(32)).also { s!!.challenge = it }
            mapOf(
                "rp" to mapOf("id" to RP_ID, "name" to "Beacon"),
                "user" to mapOf("id" to b64(u.id.toByteArray()), "name" to u.handle, "displayName" to u.name),
                "challenge" to c,
                "pubKeyCredParams" to listOf(mapOf("type" to "public-key", "alg" to -7)),
            )
        }
        on("POST auth/passkeys", St.TOTP_SETUP, St.WAITLISTED, St.READY) {
            val r = obj.getAsJsonObject("response")
            val expected = s!!.challenge
            if (expected == null || challenge(unb64(r.str("clientDataJSON")!!), "webauthn.create") != expected) fail(400, "チャレンジが違います")
            s.challenge = null
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(r.str("publicKey")!!)))
            val id = str("id") ?: fail(400, "IDがありません")
            passkeys[id] = Passkey(id, me.id, key, now() / 1000)
        }
        on("POST auth/passkeys/login-options", St.SIGNED_OUT) {
            mapOf("challenge" to b64(random(32)).also { challenges += it }, "rpId" to RP_ID, "allowCredentials" to emptyList<Any>())
        }
        on("POST auth/passkeys/login", St.SIGNED_OUT) {
            val a = JsonParser.parseString(str("response") ?: fail(400, "応答がありません")).asJsonObject
            val p = passkeys[a.str("id")] ?: fail(401, "パスキーが見つかりません")
            val r = a.getAsJsonObject("response")
            val clientData = unb64(r.str("clientDataJSON")!!)
            if (!challenges.remove(challenge(clientData, "webauthn.get"))) fail(401, "チャレンジが違います")
            val ok = runCatching {
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(p.key)
                    update(unb64(r.str("authenticatorData")!!))
                    update(sha256(clientData))
                    verify(unb64(r.str("signature")!!))
                }
            }.getOrDefault(false)
            if (!ok) fail(401, "署名が違います")
            signIn(users.getValue(p.user))
        }
        on("GET passkeys") { PasskeyList(passkeys.values.filter { it.user == me.id }.map { PasskeyListPasskeysInner(it.id, "Passkey", it.createdAt) }) }
        on("DELETE passkeys/{}") {
            if (passkeys[arg]?.user != me.id) fail(404, "パスキーが見つかりません")
            passkeys.remove(arg); Unit
        }

        // Waitlist, suspension, keys
        on("GET auth/waitlist", St.WAITLISTED, St.TOTP_SETUP) {
            val u = me
            Waitlist(1 + users.values.count { it.waitlisted && it.no < u.no }, !u.waitlisted)
        }
        on("GET auth/suspension", St.SUSPENDED, St.READY) { me.suspension ?: Suspension() }
        on("POST auth/appeal", St.SUSPENDED) {
            val text = str("text")?.takeIf { it.isNotBlank() } ?: fail(400, "内容を入力してください")
            me.suspension = me.suspension?.copy(appeal = text)
        }
        on("PUT me/keys", St.TOTP_SETUP, St.READY) { me.keys = body<UserKeys>().accountPublicKey }
        on("GET users/{}/keys") { user(arg).keys?.let(::UserKeys) ?: fail(404, "鍵がありません") }

        // Me
        on("GET me") { me.run { Me(id, handle, name, bio, avatar?.first, banner?.first, totp != null) } }
        on("POST me") {
            val p = body<ProfilePatch>()
            val u = me
            p.handle?.takeIf { it != u.handle }?.let {
                if (!validHandle(it)) fail(400, "IDの形式が違います")
                if (taken(it)) fail(409, "このIDは使われています")
                u.handle = it
            }
            p.displayName?.let { if (it.isBlank()) fail(400, "名前を入力してください"); u.name = it }
            p.bio?.let { u.bio = it }
        }
        on("GET me/availability") { me.availability }
        on("PUT me/availability") { me.availability = body() }
        on("PUT me/avatar") { me.avatar = image(512 * 1024) }
        on("PUT me/banner") { me.banner = image(1024 * 1024) }
        on("DELETE me/banner") { me.banner = null }
        on("GET users/{}/avatar") { user(arg).avatar?.second ?: fail(404, "画像がありません") }
        on("GET users/{}/banner") { user(arg).banner?.second ?: fail(404, "画像がありません") }

        // Friends and users
        on("GET friends") { FriendList(me.friends.map { users.getValue(it).run { Friend(id, handle, name, avatar?.first) } }) }
        on("GET friends/requests") {
            val m = me.id
            FriendRequests(requests.filter { it.second == m }.map { found(it.first) }, requests.filter { it.first == m }.map { found(it.second) })
        }
        on("GET friends/suggestions") {
            val m = me
            SuggestionList(users.values.filter {
                it != m && it.settings.isSuggestable && !it.waitlisted && it.id !in m.friends && !blocked(m, it) &&
                    (m.id to it.id) !in requests && (it.id to m.id) !in requests
            }.map { Suggestion(it.id, it.handle, it.name, false) })
        }
        on("POST friends/requests") {
            val u = user(body<FriendRequest>().userId)
            val m = me
            when {
                u == m -> fail(400, "自分には送れません")
                blocked(m, u) -> fail(403, "リクエストできません")
                (u.id to m.id) in requests -> befriend(m, u)
                u.id !in m.friends -> requests += m.id to u.id
            }
        }
        on("POST friends/requests/{}/accept") {
            val u = user(arg)
            if ((u.id to me.id) !in requests) fail(404, "リクエストがありません")
            befriend(me, u)
        }
        on("POST friends/requests/{}/decline") { requests -= arg to me.id; requests -= me.id to arg }
        on("DELETE friends/{}") { unlink(me, user(arg)) }
        on("GET users") {
            val q = query["q"].orEmpty().lowercase()
            val m = me
            SearchResult(users.values.filter { it != m && q in it.handle && !blocked(m, it) }.take(50).map(::found))
        }
        on("GET users/{}") {
            val u = user(arg)
            val m = me
            Profile(u.id, u.handle, u.name, u.bio, u.avatar?.first, u.banner?.first, u.id in m.friends,
                (m.id to u.id) in requests, u.id in m.blocks, u.id in m.mutes, u.id in m.follows)
        }
        on("POST users/{}/block") {
            val u = user(arg)
            if (u == me) fail(400, "自分はブロックできません")
            me.blocks += u.id
            unlink(me, u)
        }
        on("DELETE users/{}/block") { me.blocks -= arg }
        on("GET blocks") { BlockList(me.blocks.map(::found)) }
        on("POST users/{}/mute") {
            val key = (if (obj.get("group")?.asBoolean == true) "g:" else "") + user(arg).id
            if (obj.get("on")?.asBoolean == true) me.mutes += key else me.mutes -= key
        }
        on("POST reports") {
            val r = body<ReportCreate>()
            if (r.reason == null) fail(400, "理由を選んでください")
            user(r.userId)
            reports += r
        }

        // Settings
        on("GET settings") { me.settings }
        on("POST settings") {
            val merged = gson.toJsonTree(me.settings).asJsonObject
            gson.toJsonTree(body<SettingsPatch>()).asJsonObject.entrySet().forEach { merged.add(it.key, it.value) }
            me.settings = gson.fromJson(merged, Settings::class.java)
        }
        on("PUT settings/quiet") {
            val q = body<QuietHours>()
            if ((q.start == null) != (q.end == null) || listOfNotNull(q.start, q.end).any { it !in 0..1439 }) fail(400, "時刻が正しくありません")
            me.settings = me.settings.copy(quietStart = q.start, quietEnd = q.end)
        }

        // Groups and conversations
        on("GET groups") { GroupList(me.groups.values.toList()) }
        on("POST groups") {
            val g = body<GroupSave>()
            if (g.name.isBlank()) fail(400, "名前を入力してください")
            val id = "g${++seq}"
            Group(id, g.name, g.members, "c_$id").also { me.groups[id] = it }
        }
        on("PUT groups/{}") {
            val g = body<GroupSave>()
            val old = me.groups[arg] ?: fail(404, "グループが見つかりません")
            old.copy(name = g.name, members = g.members).also { me.groups[arg] = it }
        }
        on("DELETE groups/{}") { me.groups.remove(arg) ?: fail(404, "グループが見つかりません"); Unit }
        on("POST conversations/{}/read") {}
        on("POST conversations/{}/mute") {}

        // Invites
        on("GET signup-invites") { SignupInviteList(codes.values.filter { it.owner == me.id }.map(::signupInvite)) }
        on("POST signup-invites") { signupInvite(mint(me)) }
        on("DELETE signup-invites/{}") {
            if (codes[norm(arg)]?.owner != me.id) fail(404, "招待コードが見つかりません")
            codes.remove(norm(arg)); Unit
        }
        on("GET signup-invites/{}", St.SIGNED_OUT) {
            val c = codes[norm(arg)]?.takeIf { it.usedBy == null }
            SignupInviteCheck(c != null, c?.let { users.getValue(it.owner).name })
        }
        on("POST invites") {
            val code = (1..10).map { ALNUM[rnd.nextInt(ALNUM.length)] }.joinToString("").lowercase()
            val invite = FriendInvite(me.id, now() / 1000 + 7 * 86_400).also { friendInvites[code] = it }
            Invite("https://lantern-hub.example/i/$code", invite.expiresAt)
        }
        on("POST invites/{}/accept") {
            val i = friendInvites[arg]?.takeIf { it.expiresAt > now() / 1000 } ?: fail(404, "招待が見つかりません")
            if (i.owner == me.id) fail(400, "自分の招待です")
            val inviter = users.getValue(i.owner)
            befriend(me, inviter)
            found(inviter)
        }

        // Badges
        on("GET me/badges") {
            val u = me
            BadgeList(u.badges.map { b -> b.copy(shownOrder = (u.shown.indexOf(b.id) + 1).takeIf { it > 0 }) })
        }
        on("PUT me/badges") {
            val ids = body<Array<String>>().distinct()
            if (ids.size > 3) fail(400, "表示できるバッジは3つまでです")
            if (ids.any { id -> me.badges.none { it.id == id } }) fail(400, "バッジが見つかりません")
            me.shown = ids
        }

        // Officials and their events
        on("GET me/official") { OfficialStatus(me.official) }
        on("POST me/official") {
            val a = body<OfficialApply>()
            if (a.name.isBlank()) fail(400, "名前を入力してください")
            if (me.official != OfficialStatus.Status.APPROVED) me.official = OfficialStatus.Status.PENDING
            OfficialStatus(me.official)
        }
        on("GET officials") {
            val m = me
            OfficialList(users.values.filter { it.official == OfficialStatus.Status.APPROVED }.map { official(it, m) })
        }
        on("GET officials/{}") {
            val o = officialUser(arg)
            val m = me
            OfficialPage(official(o, m), events.values.filter { it.owner == o.id }.map { summary(it, m) })
        }
        on("POST officials/{}/follow") {
            val o = officialUser(arg)
            if (obj.get("on")?.asBoolean == true) me.follows += o.id else me.follows -= o.id
        }
        on("GET official-events") {
            val m = me
            OfficialEventList(events.values.filter { it.owner in m.follows || it.owner == m.id }.sortedBy { it.c.startsAt }.map { summary(it, m) })
        }
        on("GET official-events/{}") {
            val e = event(arg)
            OfficialEventDetail(e.id, e.owner, e.c.title, e.c.startsAt, e.c.place, e.image?.first, me.id in e.joined, e.cancelled,
                e.joined.size, e.announcements.toList())
        }
        on("POST official-events") {
            if (me.official != OfficialStatus.Status.APPROVED) fail(403, "公式アカウントだけが作れます")
            val c = body<OfficialEventCreate>()
            if (c.title.isBlank()) fail(400, "タイトルを入力してください")
            val id = "e${++seq}"
            events[id] = Event(id, me.id, c)
            Created(id)
        }
        on("PUT official-events/{}/image") { ownEvent().image = image(1024 * 1024) }
        on("GET official-events/{}/image") { event(arg).image?.second ?: fail(404, "画像がありません") }
        on("GET official-posts/{}/image") { postImages[arg] ?: fail(404, "画像がありません") }
        on("POST official-events/{}/join") {
            val e = event(arg)
            if (obj.get("on")?.asBoolean == true) {
                if (e.cancelled) fail(400, "中止されたイベントです")
                e.joined += me.id
            } else e.joined -= me.id
        }
        on("POST official-events/{}/cancel") { ownEvent().cancelled = true }
        on("POST official-events/{}/announcements") {
            val text = str("body")?.takeIf { it.isNotBlank() } ?: fail(400, "本文を入力してください")
            ownEvent().announcements += text
        }
        on("GET official-events/{}/venue") { event(arg).c.run { Venue(place ?: fail(404, "会場がありません"), lat, lng) } }
        on("POST official-events/{}/checkin") {
            val e = event(arg)
            val ck = body<Checkin>()
            val u = me
            if (u.id !in e.joined) fail(403, "参加していません")
            if (e.c.checkinCode == null || !ck.code.trim().equals(e.c.checkinCode!!.trim(), ignoreCase = true)) fail(400, WRONG_CODE)
            val (lat, lng) = e.c.lat to e.c.lng
            if (lat != null && lng != null && ck.lat != null && ck.lng != null && meters(lat, lng, ck.lat!!, ck.lng!!) > 1000) {
                fail(400, "会場から離れています")
            }
            val badge = Badge(e.id, e.c.badgeName?.takeIf { it.isNotBlank() } ?: e.c.title, image = e.image?.first)
            if (u.badges.none { it.id == e.id }) u.badges += badge
            badge
        }

        // App update
        on("GET app/version", St.SIGNED_OUT) { AppVersion(release.first, release.second, apkUrl, hex(sha256(apk))) }
    }

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        private const val RP_ID = "lantern-hub.example"
        private const val WRONG_CODE = "コードが違います"
        private const val ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        private val rnd = SecureRandom()

        /** The RFC 6238 code (HMAC-SHA1, 30 s, 6 digits) of a base32 [secret] at [timeMillis]. */
        fun totp(secret: String, timeMillis: Long = System.currentTimeMillis()): String {
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(unbase32(secret), "HmacSHA1")) }
            val h = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30_000).array())
            val n = ByteBuffer.wrap(h, h[19].toInt() and 15, 4).int and 0x7fffffff
            return "%06d".format(n % 1_000_000)
        }

        private fun base32(b: ByteArray): String = buildString {
            var buf = 0
            var bits = 0
            for (x in b) {
                buf = (buf shl 8) or (x.toInt() and 255); bits += 8
                while (bits >= 5) { bits -= 5; append(B32[(buf shr bits) and 31]) }
            }
            if (bits > 0) append(B32[(buf shl (5 - bits)) and 31])
        }

        private fun unbase32(s: String): ByteArray {
            val out = ByteArrayOutputStream()
            var buf = 0
            var bits = 0
            for (c in s.uppercase()) {
                val v = B32.indexOf(c).takeIf { it >= 0 } ?: continue
                buf = (buf shl 5) or v; bits += 5
                if (bits >= 8) { bits -= 8; out.write((buf shr bits) and 255) }
            }
            return out.toByteArray()
        }

        private fun JsonObject.str(k: String): String? = get(k)?.takeUnless { it.isJsonNull }?.asString
        private fun fail(status: Int, message: String): Nothing = throw Fail(status, message)
        private fun validHandle(h: String) = Regex("^[a-z0-9_]{3,20}$").matches(h)
        private fun norm(code: String) = code.filter { it.isLetterOrDigit() }.uppercase()
        private fun now() = System.currentTimeMillis()
        private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")
        private fun b64(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
        private fun unb64(s: String): ByteArray = Base64.getUrlDecoder().decode(s)
        private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        private fun hash(salt: String, password: String) = hex(sha256((salt + password).toByteArray()))
        private fun random(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }

        private fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val r = Math::toRadians
            val h = sin(r(lat2 - lat1) / 2).pow(2) + cos(r(lat1)) * cos(r(lat2)) * sin(r(lng2 - lng1) / 2).pow(2)
            return 2 * 6_371_000 * asin(sqrt(h))
        }
    }

    private fun json(o: Any): ByteArray = gson.toJson(o).toByteArray()
}
