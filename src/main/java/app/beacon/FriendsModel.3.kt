package app.beacon

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.beacon.core.api.models.AppVersion
import app.beacon.core.api.models.Badge
import app.beacon.core.api.models.Me
import app.beacon.core.api.models.OfficialEventDetail
import app.beacon.core.api.models.OfficialPage
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FriendsModel {
    private val api get() = Beacon.api

    var me by mutableStateOf<Me?>(null); private set
    var badges by mutableStateOf<List<Badge>>(emptyList())
    var officialPage by mutableStateOf<Pair<String, OfficialPage>?>(null); private set
    var officialEvent by mutableStateOf<OfficialEventDetail?>(null); private set
    var update by mutableStateOf<AppVersion?>(null)
    var updating by mutableStateOf(false)
    var updateFailed by mutableStateOf(false)
    var upToDate by mutableStateOf(false)
    /**
     * Must be assigned before installUpdate runs, or the lateinit access throws.
     */
    private lateinit var scope: kotlinx.coroutines.CoroutineScope

    fun showBadge(id: String) = load {
        // Only badges with a positive shownOrder count as shown, kept in display order, so the new
        // badge is appended last.
        val shown = badges.filter { (it.shownOrder ?: 0) > 0 }.sortedBy { it.shownOrder }.map { it.id }
        if (id in shown || shown.size >= 3) return@load   // at most 3 badges are shown
        api.putMyBadges(shown + id); badges = api.myBadges().badges
    }
    fun cancelOfficialEvent(id: String) = run { api.cancelOfficialEvent(id); officialEvent = api.officialEvent(id); me?.id?.let { officialPage = it to api.officialPage(it) } }
    fun announce(id: String, body: String, done: () -> Unit) = run { api.announce(id, body); officialEvent = api.officialEvent(id); done() }

    /** Fetch the latest app version; keeps it as [update] only when it is newer than this build. */
    fun checkUpdate() = load {
        val info = api.appVersion(false)
        update = info.takeIf { it.version > 60 }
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

}
