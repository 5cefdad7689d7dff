package app.beacon

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.beacon.core.api.models.AvailabilityValue
import app.beacon.core.api.models.ProfilePatch
import app.beacon.core.api.models.ReportCreate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FriendsModel {
    fun decline(id: String) = run {
        api.declineFriend(id)
        setRequests(api.friendRequests())
        // Only the open profile of that same user is reloaded.
        if (profile?.id == id) setProfile(api.user(id))
    }

    fun unfriend(id: String) = run {
        api.deleteFriend(id)
        reloadProfile(id)
    }

    fun block(id: String, done: () -> Unit) = run {
        api.block(id)
        setFriends(api.friends().friends)
        done()
    }

    fun unblock(id: String) = run {
        api.unblock(id)
        setBlocks(api.blocks())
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
        setProfile(api.user(id))
    }

    // MARK: State

    fun setState(status: AvailabilityValue.Status, until: Long?) = run {
        setStateAction(status, until)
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
        setMe(api.me())
        done()
    }

    fun uploadAvatar(decode: () -> Bitmap?) = run {
        // Decoding and JPEG encoding run off the calling thread; a failed decode or encode skips
        // the upload.
        val jpeg = withContext(Dispatchers.Default) { decode()?.jpeg() } ?: return@run
        api.putAvatar(jpeg)
        setMe(api.me())
    }

}
