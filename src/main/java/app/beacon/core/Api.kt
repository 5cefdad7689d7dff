/*
 * Wraps the server's REST endpoints as suspend functions. Every request goes through send(), which
 * runs on Dispatchers.IO, attaches the current session as a bearer token, writes an optional body
 * and returns the raw response bytes. For any non-2xx status it throws ApiException, carrying the
 * body's "message" field when it has one. call() serializes bodies with Gson and can also parse
 * the reply into a type, and get and post are reified shortcuts over it. Image and passkey
 * endpoints use send() directly, because they move raw bytes or JSON that is already serialized.
 */
package app.beacon.core

import app.beacon.core.api.models.AppVersion
import app.beacon.core.api.models.AuthResult
import app.beacon.core.api.models.AvailabilityValue
import app.beacon.core.api.models.Badge
import app.beacon.core.api.models.BadgeList
import app.beacon.core.api.models.BlockList
import app.beacon.core.api.models.Checkin
import app.beacon.core.api.models.Created
import app.beacon.core.api.models.DeviceList
import app.beacon.core.api.models.FoundUser
import app.beacon.core.api.models.FriendList
import app.beacon.core.api.models.FriendRequest
import app.beacon.core.api.models.FriendRequests
import app.beacon.core.api.models.Group
import app.beacon.core.api.models.GroupList
import app.beacon.core.api.models.GroupSave
import app.beacon.core.api.models.Invite
import app.beacon.core.api.models.Me
import app.beacon.core.api.models.OfficialApply
import app.beacon.core.api.models.OfficialEventCreate
import app.beacon.core.api.models.OfficialEventDetail
import app.beacon.core.api.models.OfficialEventList
import app.beacon.core.api.models.OfficialList
import app.beacon.core.api.models.OfficialPage
import app.beacon.core.api.models.OfficialStatus
import app.beacon.core.api.models.PasskeyList
import app.beacon.core.api.models.Profile
import app.beacon.core.api.models.ProfilePatch
import app.beacon.core.api.models.QuietHours
import app.beacon.core.api.models.ReportCreate
import app.beacon.core.api.models.SearchResult
import app.beacon.core.api.models.Settings
import app.beacon.core.api.models.SettingsPatch
import app.beacon.core.api.models.SignupInvite
import app.beacon.core.api.models.SignupInviteCheck
import app.beacon.core.api.models.SignupInviteList
import app.beacon.core.api.models.Suspension
import app.beacon.core.api.models.SuggestionList
import app.beacon.core.api.models.TotpSetup
import app.beacon.core.api.models.UserKeys
import app.beacon.core.api.models.Venue
import app.beacon.core.api.models.Waitlist
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The Beacon API over HTTP: JSON both ways, the session as a bearer token. */
class Api(val baseUrl: String, private val session: () -> String?) {
    /**
     * Shared by call() and by send()'s error parsing.
     */
    private val gson = Gson()

    /** Sends one request and returns the body; a non-2xx answer throws [ApiException]. */
    private suspend fun send(method: String, path: String, body: ByteArray? = null, type: String = JSON): ByteArray =
        withContext(Dispatchers.IO) {
            // Paths are simply appended, and every path here starts with "/".
            val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                // The session is read fresh on every request; when there is none the request goes
                // out without an Authorization header, as during sign-up.
                session()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                // doOutput and Content-Type are set only when there is a body, so body-less GET
                // and DELETE requests write nothing.
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", type)
                    conn.outputStream.use { it.write(body) }
                }
                // Reading responseCode sends the request and waits for the status line.
                val status = conn.responseCode
                // Below 400 the body comes from inputStream, otherwise from errorStream; a missing
                // error stream reads as empty bytes.
                val bytes = (if (status < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
                // Anything outside 2xx throws, including a 3xx the connection did not follow.
                if (status !in 200..299) {
                    // Example: status 409 with body {"message":"taken"} throws ApiException(409,
                    // "taken"). A body that is not JSON, or has no message field, gives a null
                    // message.
                    val message = runCatching { gson.fromJson(String(bytes), JsonObject::class.java).get("message").asString }.getOrNull()
                    throw ApiException(status, message)
                }
                // The raw bytes go back, so callers decide whether to parse them or keep them as
                // an image.
                bytes
            } finally {
                // Runs after both a returned body and a thrown ApiException.
                conn.disconnect()
            }
        }

    /**
     * Serializes the body with Gson, sends it and parses the reply into type.
     */
    private suspend fun <T> call(method: String, path: String, body: Any?, type: Class<T>): T =
        gson.fromJson(String(send(method, path, body?.let { gson.toJson(it).toByteArray() })), type)

    /**
     * Discards the reply; a null body means nothing is written, which the DELETE calls rely on.
     */
    private suspend fun call(method: String, path: String, body: Any? = null) {
        send(method, path, body?.let { gson.toJson(it).toByteArray() })
    }

    /**
     * A GET always goes out without a body.
     */
    private suspend inline fun <reified T> get(path: String): T = call("GET", path, null, T::class.java)

    /**
     * A missing body becomes an empty map, so every POST sends at least "{}".
     */
    private suspend inline fun <reified T> post(path: String, body: Any? = null): T = call("POST", path, body ?: emptyMap<String, Any>(), T::class.java)

    /**
     * Encodes user-typed handles, codes and versions before they go into a path or query.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // Sign-up, sign-in and devices (through Account)
    suspend fun handleAvailable(handle: String): Boolean = get<Map<String, Boolean>>("/auth/handles/${enc(handle)}")["available"] == true
    /**
     * Both take the maps that Account builds with its device fields added.
     */
    suspend fun register(body: Map<String, Any?>): AuthResult = post("/auth/register", body)
    suspend fun loginPassword(body: Map<String, Any?>): AuthResult = post("/auth/login", body)
    /**
     * Sends the EMPTY bytes straight through send() and returns the server's options JSON as text.
     */
    suspend fun passkeyRegisterOptions(): String = String(send("POST", "/auth/passkeys/register-options", EMPTY))
    /**
     * The response is already JSON, so it is sent as bytes; passing the String through Gson would
     * send it as a quoted string.
     */
    suspend fun registerPasskey(responseJson: String) = send("POST", "/auth/passkeys", responseJson.toByteArray())
    suspend fun passkeyLoginOptions(): String = String(send("POST", "/auth/passkeys/login-options", EMPTY))
    suspend fun loginPasskey(body: Map<String, Any?>): AuthResult = post("/auth/passkeys/login", body)
    /**
     * post() with no body sends "{}".
     */
    suspend fun totpSetup(): TotpSetup = post("/auth/totp/setup")
    suspend fun totpVerify(code: String): AuthResult = post("/auth/totp/verify", mapOf("code" to code))
    suspend fun totpSkip(): AuthResult = post("/auth/totp/skip")
    suspend fun recoveryLogin(code: String): AuthResult = post("/auth/recovery", mapOf("code" to code))
    suspend fun approveSelf(code: String): AuthResult = post("/auth/approve-self", mapOf("code" to code))
    /**
     * Answers the same AuthResult shape as the sign-in steps, so Account can pass it to apply().
     */
    suspend fun approval(): AuthResult = get("/auth/approval")
    suspend fun suspension(): Suspension = get("/auth/suspension")
    suspend fun appeal(text: String) = call("POST", "/auth/appeal", mapOf("text" to text))
    suspend fun waitlist(): Waitlist = get("/auth/waitlist")
    /**
     * EMPTY_MAP serializes to "{}", so the logout POST still carries a JSON body.
     */
    suspend fun logout() = call("POST", "/auth/logout", EMPTY_MAP)
    suspend fun pendingDevices(): DeviceList = get("/devices/pending")
    suspend fun approveDevice(id: String) = call("POST", "/devices/$id/approve", EMPTY_MAP)
    suspend fun rejectDevice(id: String) = call("POST", "/devices/$id/reject", EMPTY_MAP)
    /**
     * The key travels as UserKeys, the same shape userKeys() reads back for other users.
     */
    suspend fun putKeys(accountPublicKey: String) = call("PUT", "/me/keys", UserKeys(accountPublicKey))

    // Me, friends and users
    suspend fun me(): Me = get("/me")
    /**
     * A profile update is a POST whose body is the patch.
     */
    suspend fun patchMe(patch: ProfilePatch) = call("POST", "/me", patch)
    suspend fun availability(): AvailabilityValue = get("/me/availability")
    /**
     * A null until is left out of the JSON by Gson.
     */
    suspend fun setAvailability(status: AvailabilityValue.Status, until: Long?) =
        call("PUT", "/me/availability", AvailabilityValue(status, until))
    /**
     * Raw JPEG bytes go through send() with an image/jpeg Content-Type instead of JSON.
     */
    suspend fun putAvatar(jpeg: ByteArray) = send("PUT", "/me/avatar", jpeg, "image/jpeg")
    suspend fun putBanner(jpeg: ByteArray) = send("PUT", "/me/banner", jpeg, "image/jpeg")
    /**
     * With no body, send() writes nothing for the DELETE.
     */
    suspend fun deleteBanner() = call("DELETE", "/me/banner")
    /**
     * The version is part of the query string, so each version of an image has its own URL.
     */
    suspend fun avatar(id: String, version: String): ByteArray = send("GET", "/users/$id/avatar?v=${enc(version)}")
    suspend fun banner(id: String, version: String): ByteArray = send("GET", "/users/$id/banner?v=${enc(version)}")
    suspend fun friends(): FriendList = get("/friends")
    suspend fun friendRequests(): FriendRequests = get("/friends/requests")
    suspend fun suggestions(): SuggestionList = get("/friends/suggestions")
    suspend fun requestFriend(request: FriendRequest) = call("POST", "/friends/requests", request)
    suspend fun acceptFriend(id: String) = call("POST", "/friends/requests/$id/accept", EMPTY_MAP)
    suspend fun declineFriend(id: String) = call("POST", "/friends/requests/$id/decline", EMPTY_MAP)
    suspend fun deleteFriend(id: String) = call("DELETE", "/friends/$id")
    /**
     * The handle is encoded before it becomes the q parameter.
     */
    suspend fun search(handle: String): SearchResult = get("/users?q=${enc(handle)}")
    suspend fun user(id: String): Profile = get("/users/$id")
    suspend fun userKeys(id: String): UserKeys = get("/users/$id/keys")
    suspend fun block(id: String) = call("POST", "/users/$id/block", EMPTY_MAP)
    suspend fun unblock(id: String) = call("DELETE", "/users/$id/block")
    suspend fun blocks(): BlockList = get("/blocks")
    /**
     * One endpoint for user and group mutes: the group flag picks which, and on turns it on or
     * off.
     */
    suspend fun mute(id: String, group: Boolean, on: Boolean) = call("POST", "/users/$id/mute", mapOf("group" to group, "on" to on))
    suspend fun report(report: ReportCreate) = call("POST", "/reports", report)

    // Settings, passkeys, devices, groups
    suspend fun settings(): Settings = get("/settings")
    suspend fun patchSettings(patch: SettingsPatch) = call("POST", "/settings", patch)
    /**
     * Gson drops null fields, so clearing both hours sends "{}".
     */
    suspend fun setQuiet(start: Int?, end: Int?) = call("PUT", "/settings/quiet", QuietHours(start, end))
    suspend fun passkeys(): PasskeyList = get("/passkeys")
    suspend fun deletePasskey(id: String) = call("DELETE", "/passkeys/$id")
    suspend fun devices(): DeviceList = get("/devices")
    suspend fun deleteDevice(id: String) = call("DELETE", "/devices/$id")
    suspend fun groups(): GroupList = get("/groups")
    /**
     * Creation goes through post(), while the update below calls call() directly because get and
     * post cover only GET and POST.
     */
    suspend fun createGroup(name: String, members: List<String>): Group = post("/groups", GroupSave(name, members))
    suspend fun updateGroup(id: String, name: String, members: List<String>): Group =
        call("PUT", "/groups/$id", GroupSave(name, members), Group::class.java)
    suspend fun deleteGroup(id: String) = call("DELETE", "/groups/$id")
    /**
     * The conversation id comes from Group.conversationId.
     */
    suspend fun markRead(conversationId: String) = call("POST", "/conversations/$conversationId/read", EMPTY_MAP)
    suspend fun muteConversation(conversationId: String) = call("POST", "/conversations/$conversationId/mute", EMPTY_MAP)

    // Invites
    suspend fun checkSignupInvite(code: String): SignupInviteCheck = get("/signup-invites/${enc(code)}")
    suspend fun signupInvites(): SignupInviteList = get("/signup-invites")
    /**
     * post() with no body still sends "{}" and returns the new invite.
     */
    suspend fun createSignupInvite(): SignupInvite = post("/signup-invites")
    suspend fun deleteSignupInvite(code: String) = call("DELETE", "/signup-invites/${enc(code)}")
    suspend fun createInvite(): Invite = post("/invites")
    /**
     * The code is encoded into the path; accepting returns the user who invited.
     */
    suspend fun acceptInvite(code: String): FoundUser = post("/invites/${enc(code)}/accept")

    // Badges and officials
    suspend fun myBadges(): BadgeList = get("/me/badges")
    /**
     * The body is a JSON array of badge ids, not an object.
     */
    suspend fun putMyBadges(shown: List<String>) = call("PUT", "/me/badges", shown)
    suspend fun myOfficial(): OfficialStatus = get("/me/official")
    /**
     * Applying answers with the new OfficialStatus.
     */
    suspend fun applyOfficial(body: OfficialApply): OfficialStatus = post("/me/official", body)
    suspend fun officials(): OfficialList = get("/officials")
    suspend fun officialPage(id: String): OfficialPage = get("/officials/$id")
    /**
     * The on flag follows or unfollows through the same endpoint.
     */
    suspend fun follow(id: String, on: Boolean) = call("POST", "/officials/$id/follow", mapOf("on" to on))
    suspend fun officialEvents(): OfficialEventList = get("/official-events")
    suspend fun officialEvent(id: String): OfficialEventDetail = get("/official-events/$id")
    suspend fun createOfficialEvent(e: OfficialEventCreate): Created = post("/official-events", e)
    suspend fun putOfficialEventImage(id: String, jpeg: ByteArray) = send("PUT", "/official-events/$id/image", jpeg, "image/jpeg")
    suspend fun officialEventImage(id: String, version: String): ByteArray = send("GET", "/official-events/$id/image?v=${enc(version)}")
    suspend fun officialPostImage(id: String): ByteArray = send("GET", "/official-posts/$id/image")
    suspend fun joinOfficial(id: String, on: Boolean) = call("POST", "/official-events/$id/join", mapOf("on" to on))
    suspend fun cancelOfficialEvent(id: String) = call("POST", "/official-events/$id/cancel", EMPTY_MAP)
    suspend fun announce(id: String, body: String) = call("POST", "/official-events/$id/announcements", mapOf("body" to body))
    suspend fun venue(id: String): Venue = get("/official-events/$id/venue")
    /**
     * text goes into Checkin's code field, and the pair is (lat, lng); a null pair sends neither
     * coordinate.
     */
    suspend fun checkin(eventId: String, text: String, here: Pair<Double, Double>?): Badge =
        post("/official-events/$eventId/checkin", Checkin(text, here?.first, here?.second))

    // App update
    suspend fun appVersion(beta: Boolean): AppVersion = get("/app/version?beta=$beta")

    /**
     * EMPTY is the bytes "{}" for send(), and EMPTY_MAP is the map that call() serializes to "{}".
     */
    private companion object {
        const val JSON = "application/json"
        val EMPTY = "{}".toByteArray()
        val EMPTY_MAP = emptyMap<String, Any>()
    }
}
