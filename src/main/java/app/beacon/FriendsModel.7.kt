package app.beacon

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import app.beacon.core.Account
import app.beacon.core.Api
import app.beacon.core.api.models.Device
import app.beacon.core.api.models.Invite
import app.beacon.core.api.models.SignupInviteList
import kotlinx.coroutines.CoroutineScope

/**
 * Drives the Friends screen: devices, groups, signup invites and the invite flow.
 *
 * [inviteUrl] caches the invite until an hour before it expires.
 */
class FriendsModel(
    internal val api: Api,
    val account: Account,
    private val names: NameState,
    scope: CoroutineScope,
    private val appVersion: String? = null,
) {
    private val scope: CoroutineScope = scope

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

    private var invite: Invite? = null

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
        val key = account.accountPublicKey.takeIf { withKey }?.b64()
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
    class Safety(val numbers: List<String>, val trust: Account.Trust, val key: ByteArray)

    /** Fetches the account key of user [id] and computes its safety numbers and trust.
     * Null on any failure. */
    suspend fun safety(id: String): Safety? = runCatching {
        /**
         * Any exception while fetching or decoding the key makes `safety` return null.
         */
        val ct = api.userKeys(id)
        val key = unb64(ct.accountPublicKey)
        Safety(account.safetyNumber(key), account.trust(id, key), key)
    }.getOrNull()

    /** Marks [key] as verified for user [id]. */
    fun markVerified(id: String, key: ByteArray) = account.verify(id, key)

    /** A user's avatar as a bitmap. */
    fun avatar(id: String, version: String?): ImageBitmap? =
        image(id, version) { v -> api.avatar(id, v) }
}
