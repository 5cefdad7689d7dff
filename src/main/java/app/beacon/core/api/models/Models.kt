/*
 * Declares the JSON bodies that Api reads and sends through Gson, which maps names and types field
 * by field. Gson turns enums into their names and back, and leaves null fields out when it
 * serializes. Patch and optional-field classes rely on that to send only the fields that are set.
 * Classes whose every parameter has a default get a no-argument constructor from Kotlin, which
 * lets Gson keep those defaults for fields missing from a reply.
 */
package app.beacon.core.api.models

// The API's JSON bodies, with the fields that the app reads or sends.

data class Me(
    val id: String,
    val handle: String,
    val displayName: String,
    val bio: String? = null,
    val avatar: String? = null,
    val banner: String? = null,
    val totp: Boolean = false,
)

/**
 * Used both for GET and PUT on /me/availability; a null status or until is left out when sent.
 */
data class AvailabilityValue(val status: Status? = null, val until: Long? = null) {
    enum class Status { FREE, BUSY, AWAY }
}

data class Friend(val id: String, val handle: String, val name: String, val avatar: String? = null)

data class FriendList(val friends: List<Friend>)

data class FoundUser(val id: String, val handle: String, val name: String)

data class SearchResult(val users: List<FoundUser>)

/**
 * The body of a friend request: only the target user's id.
 */
data class FriendRequest(val userId: String)

/**
 * Incoming and outgoing requests come back in one reply.
 */
data class FriendRequests(val incoming: List<FoundUser>, val outgoing: List<FoundUser>)

data class Suggestion(val id: String, val handle: String, val name: String, val isFriend: Boolean)

data class SuggestionList(val suggestions: List<Suggestion>)

data class Profile(
    val id: String,
    val handle: String,
    val name: String,
    val bio: String? = null,
    val avatar: String? = null,
    val banner: String? = null,
    val isFriend: Boolean = false,
    val requested: Boolean = false,
    val blocked: Boolean = false,
    val muted: Boolean = false,
    val following: Boolean = false,
)

data class BlockList(val users: List<FoundUser>)

/**
 * Reason is optional and text defaults to empty, so a report can be just the user id.
 */
data class ReportCreate(val userId: String, val reason: Reason? = null, val text: String = "") {
    enum class Reason { SPAM, HARASSMENT, IMPERSONATION, OTHER }
}

/**
 * Only non-null fields are serialized, so a patch changes just the fields that are set.
 */
data class ProfilePatch(val displayName: String? = null, val handle: String? = null, val bio: String? = null)

/**
 * Quiet hours are read here but written through QuietHours on their own endpoint.
 */
data class Settings(
    val notifyGathering: Boolean,
    val notifyOfferRide: Boolean,
    val notifyActivity: Boolean,
    val notifyChat: Boolean,
    val notifyWhere: Boolean,
    val notifyOfficial: Boolean,
    val quietStart: Int? = null,
    val quietEnd: Int? = null,
    val isSuggestable: Boolean = true,
)

/**
 * Same rule as ProfilePatch: null fields are left out, so unset toggles stay as they are.
 */
data class SettingsPatch(
    val notifyGathering: Boolean? = null,
    val notifyOfferRide: Boolean? = null,
    val notifyActivity: Boolean? = null,
    val notifyChat: Boolean? = null,
    val notifyWhere: Boolean? = null,
    val notifyOfficial: Boolean? = null,
    val isSuggestable: Boolean? = null,
)

/**
 * Sent by Api.setQuiet; both ends may be null.
 */
data class QuietHours(val start: Int?, val end: Int?)

data class PasskeyListPasskeysInner(val id: String, val name: String, val createdAt: Long)

data class PasskeyList(val passkeys: List<PasskeyListPasskeysInner>)

/**
 * createdAt defaults to 0 when built without it.
 */
data class Device(val id: String, val name: String, val createdAt: Long = 0)

data class DeviceList(val devices: List<Device>)

/**
 * conversationId is the id that markRead and muteConversation take.
 */
data class Group(val id: String, val name: String, val members: List<String>, val conversationId: String)

data class GroupList(val groups: List<Group>)

data class GroupSave(val name: String, val members: List<String>)

data class SignupInvite(val code: String, val link: String, val usedBy: String? = null)

data class SignupInviteList(val invites: List<SignupInvite>)

/**
 * inviter accompanies a valid code.
 */
data class SignupInviteCheck(val valid: Boolean, val inviter: String? = null)

data class Invite(val url: String, val expiresAt: Long)

/**
 * One shape serves both the upload of this device's key and the lookup of another user's key.
 */
data class UserKeys(val accountPublicKey: String)

/**
 * shownOrder and image are optional; putMyBadges sends just the ids.
 */
data class Badge(val id: String, val name: String, val shownOrder: Int? = null, val image: String? = null)

data class BadgeList(val badges: List<Badge>)

/**
 * All defaults, so an empty reply gives a null status.
 */
data class OfficialStatus(val status: Status? = null) {
    enum class Status { PENDING, APPROVED, REJECTED }
}

data class OfficialApply(val name: String, val reason: String)

data class Official(val id: String, val handle: String, val name: String, val following: Boolean = false)

data class OfficialList(val officials: List<Official>)

/**
 * The list form of an event; the detail adds place, participants and announcements.
 */
data class OfficialEvent(
    val id: String,
    val officialId: String,
    val title: String,
    val startsAt: Long,
    val image: String? = null,
    val joined: Boolean = false,
    val cancelled: Boolean = false,
)

data class OfficialEventList(val events: List<OfficialEvent>)

data class OfficialEventDetail(
    val id: String,
    val officialId: String,
    val title: String,
    val startsAt: Long,
    val place: String? = null,
    val image: String? = null,
    val joined: Boolean = false,
    val cancelled: Boolean = false,
    val participants: Int = 0,
    val announcements: List<String> = emptyList(),
)

/**
 * Optional fields left null are not sent.
 */
data class OfficialEventCreate(
    val title: String,
    val startsAt: Long,
    val place: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val checkinCode: String? = null,
    val badge: Boolean? = null,
    val badgeName: String? = null,
)

data class OfficialPage(val official: Official, val events: List<OfficialEvent>)

data class Created(val id: String)

data class Venue(val name: String, val lat: Double? = null, val lng: Double? = null)

/**
 * Built by Api.checkin from the typed text and an optional (lat, lng) pair.
 */
data class Checkin(val code: String, val lat: Double?, val lng: Double?)

/**
 * Fetched from /app/version for the stable or beta channel.
 */
data class AppVersion(val version: Int, val name: String, val url: String, val sha256: String)

data class TotpSetup(val secret: String, val uri: String)

/**
 * Every field has a default, so missing fields keep these values. A non-null appeal makes
 * SuspendedFlow show a receipt, and lifted makes Account restore READY.
 */
data class Suspension(
    val reason: String? = null,
    val until: Long? = null,
    val appeal: String? = null,
    val lifted: Boolean = false,
)

/**
 * Once admitted is true, Account.waitlist moves the account to TOTP_SETUP.
 */
data class Waitlist(val position: Int, val admitted: Boolean = false)

/**
 * Api builds the sign-in path from the lowercase name, for example "google".
 */
enum class Provider { GOOGLE, APPLE }

/** What every sign-up and sign-in step answers: the session and the state it leads to. */
data class AuthResult(
    val session: String? = null,
    val state: String,
    val recoveryCodes: List<String>? = null,
)
