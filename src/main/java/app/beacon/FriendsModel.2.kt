package app.beacon

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.beacon.core.api.models.Badge
import app.beacon.core.api.models.OfficialEventCreate
import app.beacon.core.api.models.Venue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FriendsModel {
    private var lastQuery = ""
    var badgeDraft: BadgeDraft by mutableStateOf(BadgeDraft())
    /**
     * Paired with the id it was loaded for.
     */
    var venue: Pair<String, Venue>? by mutableStateOf(null)
        private set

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
        if (lastQuery.length >= 3) search(lastQuery)
    }

    fun joinOfficial(id: String, on: Boolean) = run {
        api.joinOfficial(id, on)
        officialEvent = api.officialEvent(id)
        officialEvents = api.officialEvents().events
    }

    /** Decodes the picked image off the main thread and stages it in the badge draft;
     * it is uploaded once the event has been created. */
    fun pickEventImage(decode: () -> Bitmap?) = load {
        val jpeg = withContext(Dispatchers.Default) { jpeg(decode()) }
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
}
