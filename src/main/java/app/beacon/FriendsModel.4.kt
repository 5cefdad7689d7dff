package app.beacon

import app.beacon.core.Account
import app.beacon.core.Car
import app.beacon.core.api.models.FriendRequest
import app.beacon.core.api.models.Suggestion
import kotlinx.coroutines.Job

private const val SEARCH_MIN = 3

/** Loads and updates the user's friends, profile, settings and car. */
class FriendsModel {
    val account: Account
    var lastQuery = ""

    fun loadGroups(): Job = load { setGroups(getApi().groups().groups) }
    fun loadSettings(): Job = load { setSettings(getApi().settings()) }
    fun loadBlocks(): Job = load { setBlocks(getApi().blocks()) }
    fun loadDevices(): Job = load { setDevices(getApi().devices().devices) }
    fun loadCar(): Job = load { setCar(account.car()) }

    /** Save car details. */
    fun saveCar(c: Car?, done: () -> Unit) = run {
        account.saveCar(c)
        setCar(c)
        // Runs only after the car is saved and set.
        done()
    }

    /** Open someone's profile. Clear the stale profile only when switching ids. */
    fun openProfile(id: String) {
        if (getProfile()?.id != id) setProfile(null)
        load { setProfile(getApi().user(id)) }
    }

    /** Reload the profile by id, then the friend list and friend requests. */
    private suspend fun reloadProfile(id: String) {
        setProfile(getApi().user(id))
        setFriends(getApi().friends().friends)
        setRequests(getApi().friendRequests())
    }

    private fun searchLoader(handle: String, model: FriendsModel): suspend () -> Unit = {
        if (handle.length >= 3) {
            // Only handles of three or more characters get here, so a shorter query leaves the
            // previous lastQuery in place.
            model.lastQuery = handle
            val results = model.getApi().search(handle).users

            model.setSuggestions(results.map {
                // A result counts as a friend when its id matches any loaded friend.
                Suggestion(it.id, it.handle, it.name, model.getFriends().any { f -> f.id == it.id })
            })
        }
    }

    /** Search users by handle and show the results as suggestions. */
    fun search(handle: String): Job = load(searchLoader(handle, this))
    fun loadOfficials(): Job = load { setOfficials(getApi().officials().officials) }
    fun request(id: String) = run {
        getApi().requestFriend(FriendRequest(id))
        reloadProfile(id)
        // Re-run the last search so each suggestion's friend flag is recomputed against the
        // reloaded friend list; shorter queries never ran a search.
        if (lastQuery.length >= SEARCH_MIN) search(lastQuery)
        // Drop the requested user from the suggestions shown now.
        setSuggestions(getSuggestions().filter { it.id != id })
    }

    fun accept(id: String) = run {
        getApi().acceptFriend(id)
        reloadProfile(id)
    }
}
