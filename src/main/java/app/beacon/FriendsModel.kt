package app.beacon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.CreateCredentialCancellationException
import app.beacon.core.Account
import app.beacon.core.Api
import app.beacon.core.Car
import app.beacon.core.api.models.AppVersion
import app.beacon.core.api.models.AvailabilityValue
import app.beacon.core.api.models.Badge
import app.beacon.core.api.models.BlockList
import app.beacon.core.api.models.Device
import app.beacon.core.api.models.FoundUser
import app.beacon.core.api.models.Friend
import app.beacon.core.api.models.FriendRequest
import app.beacon.core.api.models.FriendRequests
import app.beacon.core.api.models.Group
import app.beacon.core.api.models.Invite
import app.beacon.core.api.models.Me
import app.beacon.core.api.models.Official
import app.beacon.core.api.models.OfficialApply
import app.beacon.core.api.models.OfficialEvent
import app.beacon.core.api.models.OfficialEventCreate
import app.beacon.core.api.models.OfficialEventDetail
import app.beacon.core.api.models.OfficialPage
import app.beacon.core.api.models.OfficialStatus
import app.beacon.core.api.models.PasskeyListPasskeysInner
import app.beacon.core.api.models.Profile
import app.beacon.core.api.models.ProfilePatch
import app.beacon.core.api.models.ReportCreate
import app.beacon.core.api.models.Settings
import app.beacon.core.api.models.SettingsPatch
import app.beacon.core.api.models.SignupInviteList
import app.beacon.core.api.models.Suggestion
import app.beacon.core.api.models.TotpSetup
import app.beacon.core.api.models.Venue
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val SEARCH_MIN = 3

/**
 * Loads and updates the user's friends, profile, settings and car.
 *
 * Drives the Friends screen: devices, groups, signup invites and the invite flow.
 *
 * [inviteUrl] caches the invite until an hour before it expires.
 *
 * Friends-side state: cached images and the TOTP setup.
 */
class FriendsModel(
    private val account: Account,
    private val scope: CoroutineScope,
    private val avatarDir: File,
) {
    /**
     * Read through account on every use, so calls always go to its current api.
     */
    private val api: Api get() = account.api

    var me by mutableStateOf<Me?>(null); private set
    var myState by mutableStateOf<AvailabilityValue?>(null)
        private set

    // The current invite, if any.
    private var invite: Invite? = null

    var friends by mutableStateOf(emptyList<Friend>()); private set
    var requests by mutableStateOf(FriendRequests(emptyList(), emptyList())); private set
    var suggestions by mutableStateOf(emptyList<Suggestion>()); private set
    var groups by mutableStateOf(emptyList<Group>()); private set
    var blocks by mutableStateOf(BlockList(emptyList())); private set
    var settings by mutableStateOf<Settings?>(null); private set
    var devices by mutableStateOf(emptyList<Device>()); private set
    var profile by mutableStateOf<Profile?>(null); private set
    var found by mutableStateOf(emptyList<FoundUser>()); private set
    /** What the last search was for. */
    private var lastQuery = ""
    var officials by mutableStateOf(emptyList<Official>()); private set

    var busy by mutableStateOf(false); private set

    /** The last failure's message, or null. */
    var error by mutableStateOf<String?>(null)

    var car by mutableStateOf<Car?>(null); private set

    var totpSetup by mutableStateOf<TotpSetup?>(null); private set

    var pendingInvite by mutableStateOf<Uri?>(null)


    // Decoded images by "prefix_id:version": chat avatars plus the
    // list banner, official event pictures and the catalogue post
    // screenshot.
    private val images = mutableStateMapOf<String, ImageBitmap>()

    /**
     * A plain set, not Compose state, so changes to it never trigger recomposition.
     */
    private val loading = mutableSetOf<String>()

    var badges by mutableStateOf(emptyList<Badge>())

    var official by mutableStateOf<OfficialStatus.Status?>(null); private set
    var officialEvents by mutableStateOf(emptyList<OfficialEvent>()); private set
    var officialPage by mutableStateOf<Pair<String, OfficialPage>?>(null); private set
    var officialEvent by mutableStateOf<OfficialEventDetail?>(null); private set

    var badgeDraft: BadgeDraft by mutableStateOf(BadgeDraft())
    /**
     * Paired with the id it was loaded for.
     */
    var venue: Pair<String, Venue>? by mutableStateOf(null)
        private set

    var update by mutableStateOf<AppVersion?>(null)
    var updating by mutableStateOf(false)
    var updateFailed by mutableStateOf(false)
    var upToDate by mutableStateOf(false)

    // --- My state -----------------------------------------------------

    fun loadBadges(): Job = load { badges = api.myBadges().badges }
    /** Saves the shown list, then reloads the badges. */
    fun saveBadges(shown: List<String>, done: () -> Unit) = run { api.putMyBadges(shown); badges = api.myBadges().badges; done() }

    fun loadOfficial(): Job = load { official = api.myOfficial().status }
    /**
     * Goes through run, so it is skipped while busy and a failure shows in error.
     */
    fun applyOfficial(body: OfficialApply) = run { official = api.applyOfficial(body).status }

    fun loadOfficialEvents(): Job = load { officialEvents = api.officialEvents().events }

    fun openOfficialPage(id: String) = load {
        officialPage = id to api.officialPage(id)
    }

    fun openOfficialEvent(id: String) {
        // Clear the shown event only when switching to a different id, so reloading the same event
        // keeps its current data visible until the new copy arrives.
        if (officialEvent?.id != id) officialEvent = null
        load { officialEvent = api.officialEvent(id) }
    }

    fun follow(id: String, on: Boolean) = run {
        api.follow(id, on)
        profile = api.user(id)
        officialEvents = api.officialEvents().events
        officials = api.officials().officials
        // Rerun the last search only if its query had at least three characters.
        if (lastQuery.length >= SEARCH_MIN) search(lastQuery)
    }

    fun joinOfficial(id: String, on: Boolean) = run {
        api.joinOfficial(id, on)
        officialEvent = api.officialEvent(id)
        officialEvents = api.officialEvents().events
    }

    /** Decodes the picked image off the main thread and stages it in the badge draft;
     * it is uploaded once the event has been created. */
    fun pickEventImage(decode: () -> Bitmap?) = load {
        val jpeg = withContext(Dispatchers.Default) { decode()?.let { squareJpeg(it) } }
        // A failed decode leaves the draft unchanged.
        if (jpeg != null) badgeDraft = badgeDraft.copy(jpeg = jpeg)
    }

    fun createOfficialEvent(e: OfficialEventCreate, done: (String) -> Unit) = run {
        val id = api.createOfficialEvent(e).id
        val jpeg = badgeDraft.jpeg
        // The upload needs the id returned by create, and happens only when the event asks for a
        // badge; the draft is reset either way.
        if (jpeg != null && e.badge == true) api.putOfficialEventImage(id, jpeg)
        badgeDraft = BadgeDraft()
        me?.id?.let { officialPage = it to api.officialPage(it) }
        done(id)
    }

    fun loadVenue(id: String) = load { venue = id to api.venue(id) }

    fun checkin(eventId: String, text: String, here: Pair<Double, Double>?, done: (Badge) -> Unit) = run {
        done(api.checkin(eventId, text, here))
    }

    fun showBadge(id: String) = load {
        // Only badges with a positive shownOrder count as shown, kept in display order, so the new
        // badge is appended last.
        val shown = badges.filter { (it.shownOrder ?: 0) > 0 }.sortedBy { it.shownOrder }.map { it.id }
        if (id in shown || shown.size >= MAX_SHOWN) return@load   // at most 3 badges are shown
        api.putMyBadges(shown + id); badges = api.myBadges().badges
    }
    fun cancelOfficialEvent(id: String) = run { api.cancelOfficialEvent(id); officialEvent = api.officialEvent(id); me?.id?.let { officialPage = it to api.officialPage(it) } }
    fun announce(id: String, body: String, done: () -> Unit) = run { api.announce(id, body); officialEvent = api.officialEvent(id); done() }

    /** Fetch the latest app version; keeps it as [update] only when it is newer than this build. */
    fun checkUpdate() = load {
        val info = api.appVersion(false)
        update = info.takeIf { it.version > BuildConfig.VERSION_CODE }
        // Both values are set from the same check, so upToDate is true exactly when no newer
        // version is kept.
        upToDate = update == null
    }

    /**
     * Install the pending update. Clears [update] when the install succeeds and sets
     * [updateFailed] when it fails.
     */
    fun installUpdate(context: Context) {
        val version = update ?: return
        // A call made while an install is still running returns without starting a second one.
        if (updating) return
        // Clears any earlier failure so a retry starts without the old error.
        updating = true; updateFailed = false
        scope.launch {
            runCatching { Updater.install(context, version) }
                .onSuccess { update = null }
                .onFailure { updateFailed = true }
            updating = false
        }
    }

    fun refresh() = load {
        me = api.me()
        val mine = api.availability()
        // An availability without a status is stored as null.
        myState = mine.takeUnless { it.status == null }
        friends = api.friends().friends
        requests = api.friendRequests()
    }

    fun loadRequests() = load {
        requests = api.friendRequests()
        suggestions = api.suggestions().suggestions
    }

    fun loadGroups(): Job = load { groups = api.groups().groups }
    fun loadSettings(): Job = load { settings = api.settings() }
    fun loadBlocks(): Job = load { blocks = api.blocks() }
    fun loadDevices(): Job = load { devices = api.devices().devices }
    fun loadCar(): Job = load { car = account.car() }

    /** Save car details. */
    fun saveCar(c: Car?, done: () -> Unit) = run {
        account.saveCar(c)
        car = c
        // Runs only after the car is saved and set.
        done()
    }

    /** Open someone's profile. Clear the stale profile only when switching ids. */
    fun openProfile(id: String) {
        if (profile?.id != id) profile = null
        load { profile = api.user(id) }
    }

    /** Reload the profile by id, then the friend list and friend requests. */
    private suspend fun reloadProfile(id: String) {
        profile = api.user(id)
        friends = api.friends().friends
        requests = api.friendRequests()
    }

    private fun searchLoader(handle: String): suspend () -> Unit = {
        if (handle.length >= SEARCH_MIN) {
            // Only handles of three or more characters get here, so a shorter query leaves the
            // previous lastQuery in place.
            lastQuery = handle
            val results = api.search(handle).users

            suggestions = results.map {
                // A result counts as a friend when its id matches any loaded friend.
                Suggestion(it.id, it.handle, it.name, friends.any { f -> f.id == it.id })
            }
        }
    }

    /** Search users by handle and show the results as suggestions. */
    fun search(handle: String): Job = load(searchLoader(handle))
    fun loadOfficials(): Job = load { officials = api.officials().officials }
    fun request(id: String) = run {
        api.requestFriend(FriendRequest(id))
        reloadProfile(id)
        // Re-run the last search so each suggestion's friend flag is recomputed against the
        // reloaded friend list; shorter queries never ran a search.
        if (lastQuery.length >= SEARCH_MIN) search(lastQuery)
        // Drop the requested user from the suggestions shown now.
        suggestions = suggestions.filter { it.id != id }
    }

    fun accept(id: String) = run {
        api.acceptFriend(id)
        reloadProfile(id)
    }

    fun decline(id: String) = run {
        api.declineFriend(id)
        requests = api.friendRequests()
        // Only the open profile of that same user is reloaded.
        if (profile?.id == id) profile = api.user(id)
    }

    fun unfriend(id: String) = run {
        api.deleteFriend(id)
        reloadProfile(id)
    }

    fun block(id: String, done: () -> Unit) = run {
        api.block(id)
        friends = api.friends().friends
        done()
    }

    fun unblock(id: String) = run {
        api.unblock(id)
        blocks = api.blocks()
    }

    var reportDraft: Pair<ReportCreate, String>? by mutableStateOf(null)

    // Sends the pending report draft with the chosen reason; does nothing without a draft.
    fun report(reason: ReportCreate.Reason, done: () -> Unit) = run {
        reportDraft?.let {
            api.report(it.first.copy(reason = reason))
            done()
        }
    }

    fun mute(id: String, on: Boolean) = run {
        api.mute(id, false, on)
        profile = api.user(id)
    }

    // MARK: State

    fun setState(status: AvailabilityValue.Status, until: Long?) = run {
        setStateAction(status, until)
    }

    /** Sends my state, then reloads it as refresh does. */
    private suspend fun setStateAction(status: AvailabilityValue.Status, until: Long?) {
        api.setAvailability(status, until)
        myState = api.availability().takeUnless { it.status == null }
    }

    // MARK: Editing

    // Only fields that differ from the current profile are sent.
    fun saveProfile(name: String, handle: String, bio: String, done: () -> Unit) = run {
        // Without a loaded profile nothing is sent and done() is not called.
        val current = me ?: return@run
        val patch = ProfilePatch(
            displayName = name.takeIf { it != current.displayName },
            handle = handle.takeIf { it != current.handle },
            bio = bio.takeIf { it != current.bio.orEmpty() },
        )
        // Nothing differs, so no request is made, but done() still runs so the caller can close.
        if (patch == ProfilePatch()) {
            done()
            return@run
        }
        api.patchMe(patch)
        me = api.me()
        done()
    }

    fun uploadAvatar(decode: () -> Bitmap?) = run {
        // Decoding and JPEG encoding run off the calling thread; a failed decode or encode skips
        // the upload.
        val jpeg = withContext(Dispatchers.Default) { decode()?.let { squareJpeg(it) } } ?: return@run
        api.putAvatar(jpeg)
        me = api.me()
    }

    /**
     * Held as Compose state, so readers recompose whenever the list is replaced.
     */
    var passkeys by mutableStateOf<List<PasskeyListPasskeysInner>>(emptyList()); private set

    fun uploadBanner(decode: () -> Bitmap?) = run {
        // A null JPEG ends the action before any upload; decoding and encoding run off the
        // caller's thread.
        val jpeg = withContext(Dispatchers.Default) { decode()?.let { bannerJpeg(it) } } ?: return@run
        api.putBanner(jpeg)
        // Profile is reloaded rather than patched locally.
        me = api.me()
    }

    fun deleteBanner() = run {
        api.deleteBanner()
        me = api.me()
    }

    fun setQuiet(start: Int?, end: Int?) = run {
        api.setQuiet(start, end)
        settings = api.settings()
    }

    fun setSuggestable(on: Boolean) = patchSettings(SettingsPatch(isSuggestable = on))

    fun patchSettings(p: SettingsPatch) = run {
        api.patchSettings(p)
        settings = api.settings()
    }

    fun loadPasskeys(): Job = load { passkeys = api.passkeys().passkeys }

    fun addPasskey(context: Context) = run {
        val options = account.passkeyRegisterOptions()
        // Only cancellation is caught and ends the action quietly; any other failure propagates.
        val response = try {
            CredentialManager.create(context)
                .createCredential(context, CreatePublicKeyCredentialRequest(options))
        } catch (_: CreateCredentialCancellationException) {
            // The user dismissed the passkey prompt.
            return@run
        }
        // A public-key request is expected to return this response type; any other type throws
        // ClassCastException before anything is registered.
        account.registerPasskey((response as CreatePublicKeyCredentialResponse).registrationResponseJson)
        // Refetched from the server so the new passkey appears.
        passkeys = api.passkeys().passkeys
    }

    fun removePasskey(id: String) = run {
        api.deletePasskey(id)
        passkeys = api.passkeys().passkeys
    }

    /** Removes a device, then refreshes the device list. */
    fun removeDevice(d: Device) = run { api.deleteDevice(d.id); devices = api.devices().devices }

    /** Creates a group ([id] null) or updates one, then refreshes the groups. */
    fun saveGroup(id: String?, name: String, members: List<String>, muted: Boolean, done: () -> Unit) {
        run {
            val group = if (id == null) api.createGroup(name, members) else api.updateGroup(id, name, members)
            api.markRead(group.conversationId)
            if (muted) api.muteConversation(group.conversationId)
            groups = api.groups().groups
            // Runs only after the group list is refreshed, so the caller sees the saved group.
            done()
        }
    }

    /** Deletes a group, then refreshes the groups; a failure leaves the list alone. */
    fun deleteGroup(id: String, done: () -> Unit) {
        run { api.deleteGroup(id); groups = api.groups().groups; done() }
    }

    /** The signup invites you have created. */
    var signupInvites: SignupInviteList? by mutableStateOf(null)
        private set

    /** Lists your signup invites. */
    fun loadSignupInvites() = load { signupInvites = api.signupInvites() }

    /** Mints a signup code, refreshes the list, then hands the code's link to [share]. */
    fun createSignupInvite(share: (String) -> Unit) = run {
        val inv = api.createSignupInvite()
        // The list is refreshed before sharing, so it already shows the new code.
        signupInvites = api.signupInvites()
        share(inv.link)
    }

    /** Revokes a signup code, then refreshes the list. */
    fun revokeSignupInvite(code: String) = run {
        api.deleteSignupInvite(code)
        signupInvites = api.signupInvites()
    }

    /** Your invite link, minting a new one only when the cached one is within an hour of expiring.
     * [withKey] appends your account public key after a `#`. */
    suspend fun inviteUrl(withKey: Boolean): String {
        // Seconds since the epoch, the unit `expiresAt` is compared in.
        val now = System.currentTimeMillis() / 1000
        // A cached invite is reused only while more than 3600 seconds remain; with none cached, or
        // one expiring at now + 3000, a new one is minted and cached.
        val usable = invite?.takeIf { it.expiresAt - now > 3600 }
            ?: api.createInvite().also { invite = it }
        // Null unless `withKey` is set, in which case the plain URL is returned with no fragment.
        val key = account.accountPublicKey.takeIf { withKey }?.let { b64(it) }
        return if (key != null) "${usable.url}#$key" else usable.url
    }

    /** Accepts the invite in [uri] and hands the inviter's id to [open]. */
    fun openInvite(uri: Uri, open: (String) -> Unit) {
        run {
            // A URI with no path segments returns here without calling the API, so `open` never
            // runs.
            val code = uri.lastPathSegment ?: return@run
            val inviter = api.acceptInvite(code)
            open(inviter.id)
        }
    }

    /** A user's safety numbers, trust state and account key. */
    class Safety(
        val numbers: List<String>,
        val trust: Account.Trust,
        val key: ByteArray,
    )

    /** Fetches the account key of user [id] and computes its safety numbers and trust.
     * Null on any failure. */
    suspend fun safety(id: String): Safety? = runCatching {
        /**
         * Any exception while fetching or decoding the key makes `safety` return null.
         */
        val keys = api.userKeys(id)
        val key = unb64(keys.accountPublicKey)
        Safety(account.safetyNumber(key), account.trust(id, key), key)
    }.getOrNull()

    /** Marks [key] as verified for user [id]. */
    fun markVerified(id: String, key: ByteArray) = account.verify(id, key)

    /** A user's avatar as a bitmap. */
    fun avatar(id: String, version: String?): ImageBitmap? =
        image(id, version) { v -> api.avatar(id, v) }

    // MARK: - Images

    /** The list banner. */
    fun banner(id: String, version: String?): ImageBitmap? =
        image("bn_$id", version) { api.banner(id, it) }

    /** The official list's picture for an event. */
    fun eventImage(eventId: String, version: String?): ImageBitmap? =
        image("ev_$eventId", version) { api.officialEventImage(eventId, it) }

    /** The official list's post screenshot (version "1": no cache-buster). */
    fun postImage(postId: String): ImageBitmap? =
        image("op_$postId", "1") { api.officialPostImage(postId) }

    private fun image(
        id: String,
        version: String?,
        fetch: suspend (String) -> ByteArray,
    ): ImageBitmap? {
        // A null version means there is no image, so nothing is fetched or cached.
        if (version == null) return null
        val key = "$id:$version"
        images[key]?.let { return it }
        // Only the first request for a key starts a fetch. Later calls return null until the image
        // lands in the state map, which recomposes readers.
        if (loading.add(key)) {
            load {
                val bytes = withContext(Dispatchers.IO) {
                    cached(id, version, fetch)
                }
                // Bytes that fail to decode add no entry, but the file written by cached stays on
                // disk.
                val bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: return@load
                images[key] = bm.asImageBitmap()
            }
        }
        return null
    }

    /** One cached file per id: the file name carries the version,
     * so a changed image replaces the old one. */
    private suspend fun cached(
        id: String,
        version: String,
        fetch: suspend (String) -> ByteArray,
    ): ByteArray {
        val file = avatarDir.resolve("${id}_$version.jpg")
        if (file.exists()) return file.readBytes()
        val bytes = fetch(version)
        avatarDir.mkdirs()
        // Older versions for this id are deleted before the new file is written, so each id keeps
        // one file.
        avatarDir.listFiles { f -> f.name.startsWith("${id}_") }
            ?.forEach { it.delete() }
        file.writeBytes(bytes)
        return bytes
    }

    // MARK: - Account

    fun loadTotpSetup() {
        run {
            // Fetches only when no setup is held, so repeat calls reuse it.
            if (totpSetup == null) {
                totpSetup = api.totpSetup()
            }
        }
    }

    fun enableTotp(code: String, done: () -> Unit) =
        run {
            api.totpVerify(code)
            // Cleared after verifying, so a later loadTotpSetup fetches afresh.
            totpSetup = null
            me = api.me()
            done()
        }

    // --- Plumbing -----------------------------------------------------
    //
    // Does nothing while another operation is still busy.
    private fun run(operation: suspend () -> Unit) {
        // Checked and set before launching, so a second call made before the first coroutine
        // starts is dropped rather than queued.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                operation()
            } catch (e: Exception) {
                // Only the message is kept, and it may be null, so a failure can leave error null.
                error = e.message
            } finally {
                // Cleared in finally so a failed operation never leaves the model stuck busy.
                busy = false
            }
        }
    }

    /**
     * Unlike run, this ignores busy, leaves error alone and drops failures silently, so the state
     * keeps its last value; the Job lets callers cancel or join.
     */
    private fun load(operation: suspend () -> Unit): Job = scope.launch {
        try {
            operation()
        } catch (_: Exception) {
        }
    }

    // MARK: - Chats

    data class BadgeDraft(
        val on: Boolean = false,
        val name: String = "",
        val jpeg: ByteArray? = null,
    )

    private companion object {
        /** The most badges that can be shown at once. */
        const val MAX_SHOWN = 3

        const val AVATAR_PX = 512

        /**
         * 512 * 1024 = 524,288 bytes.
         */
        const val AVATAR_MAX_BYTES = 512 * 1024

        const val MIN_QUALITY = 40

        const val BANNER_PX = 1500

        /**
         * 1024 * 1024 = 1,048,576 bytes.
         */
        const val BANNER_MAX_BYTES = 1024 * 1024

        const val CHECKIN_PARTS = 4

        fun b64(b: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(b)

        /**
         * Reverses b64 and expects the URL-safe alphabet.
         */
        fun unb64(s: String): ByteArray = Base64.getUrlDecoder().decode(s)

        /** A center square, scaled to 512px, as JPEG aiming at 512 KB. */
        fun squareJpeg(src: Bitmap): ByteArray {
            // Example: 3000×2000 gives side 2000, cropped from x=500, y=0.
            val side = minOf(src.width, src.height)
            val square = Bitmap.createBitmap(
                src,
                (src.width - side) / 2, (src.height - side) / 2, side, side,
            )
            return jpeg(Bitmap.createScaledBitmap(square, AVATAR_PX, AVATAR_PX, true), AVATAR_MAX_BYTES)
        }

        /** A center 3:1 crop, 1500×500, as JPEG aiming at 1 MB. */
        fun bannerJpeg(src: Bitmap): ByteArray {
            // Example: 4000×2000 gives w=4000, h=1333, cropped from y=333. 1200×1600 gives w=1200,
            // h=400, cropped from y=600.
            val w = minOf(src.width, src.height * 3)
            val h = w / 3
            val crop = Bitmap.createBitmap(
                src, (src.width - w) / 2, (src.height - h) / 2, w, h,
            )
            return jpeg(Bitmap.createScaledBitmap(crop, BANNER_PX, 500, true), BANNER_MAX_BYTES)
        }

        /** Compress to at most [max] bytes if it can, stepping the quality from 90 down to 40. */
        fun jpeg(scaled: Bitmap, max: Int): ByteArray {
            var quality = 90
            while (true) {
                val out = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
                // Stops at quality 40 even if still over max. That is at most six passes: 90, 80,
                // 70, 60, 50, 40.
                if (out.size() <= max || quality <= MIN_QUALITY) return out.toByteArray()
                quality -= 10
            }
        }
    }
}
