package app.beacon

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import app.beacon.core.Account
import app.beacon.core.Api
import app.beacon.core.Car
import app.beacon.core.api.models.AvailabilityValue
import app.beacon.core.api.models.Badge
import app.beacon.core.api.models.BlockList
import app.beacon.core.api.models.Device
import app.beacon.core.api.models.FoundUser
import app.beacon.core.api.models.Friend
import app.beacon.core.api.models.FriendRequests
import app.beacon.core.api.models.Group
import app.beacon.core.api.models.Invite
import app.beacon.core.api.models.Me
import app.beacon.core.api.models.Official
import app.beacon.core.api.models.OfficialApply
import app.beacon.core.api.models.OfficialEvent
import app.beacon.core.api.models.OfficialEventDetail
import app.beacon.core.api.models.OfficialPage
import app.beacon.core.api.models.OfficialStatus
import app.beacon.core.api.models.Profile
import app.beacon.core.api.models.Settings
import app.beacon.core.api.models.Suggestion
import app.beacon.core.api.models.TotpSetup
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.Pair

class FriendsModel(
    private val account: Account,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val avatarDir: java.io.File,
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


    private val avatars = mutableStateMapOf<String, ImageBitmap>()

    /**
     * A plain set, not Compose state, so changes to it never trigger recomposition.
     */
    private val loading = mutableSetOf<String>()

    var badges by mutableStateOf(emptyList<Badge>())

    var official by mutableStateOf<OfficialStatus.Status?>(null); private set
    var officialEvents by mutableStateOf(emptyList<OfficialEvent>()); private set
    var officialPage by mutableStateOf<Pair<String, OfficialPage>?>(null); private set
    var officialEvent by mutableStateOf<OfficialEventDetail?>(null); private set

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
    }
}
