/*
 * Exercises LoginModel and its FriendsModel as MainActivity creates them, calling their
 * job-launching methods directly and checking their observable fields instead of tapping screens.
 * Most tests begin with ready(), which signs a user up on this device and loads the friends model.
 * Other users are created straight on the server and act through by(), which opens an Api with
 * that user's server-side session. mine() calls the API as the signed-in device. Model calls
 * return at once and finish on coroutines, so every check follows settle() on the returned Job or
 * an await/idle on the state it changes.
 */
package app.beacon

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import app.beacon.core.Account
import app.beacon.core.Account.State
import app.beacon.core.Api
import app.beacon.core.Car
import app.beacon.core.api.models.AppVersion
import app.beacon.core.api.models.AvailabilityValue.Status
import app.beacon.core.api.models.Badge
import app.beacon.core.api.models.FriendRequest
import app.beacon.core.api.models.Invite
import app.beacon.core.api.models.OfficialApply
import app.beacon.core.api.models.OfficialEventCreate
import app.beacon.core.api.models.OfficialStatus
import app.beacon.core.api.models.ProfilePatch
import app.beacon.core.api.models.ReportCreate
import app.beacon.host.ApiServer
import app.beacon.host.PasskeyAuthenticator
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.util.Base64

/** The LoginModel and FriendsModel jobs, called on the models MainActivity builds, against the API replacement. */
@RunWith(RobolectricTestRunner::class)
class ModelsTest : AppTest() {
    /**
     * Read through login on each access, so after a relaunch it refers to the new LoginModel's
     * friends model.
     */
    private val f get() = login.friends
    /**
     * Expects exactly one resumed activity; single() throws if none or several are resumed.
     */
    private val activity: Activity
        get() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
    /**
     * Requires the friends model to have loaded me, which ready() ensures by settling refresh.
     */
    private val myId get() = f.me!!.id

    private fun <T> mine(call: suspend Api.() -> T): T = runBlocking { login.account.api.call() }
    /**
     * Calls the API as another user without an Account. The lambda hands over the session token
     * the server holds for that handle.
     */
    private fun <T> by(handle: String, call: suspend Api.() -> T): T =
        server.session(handle).let { t -> runBlocking { Api(server.url) { t }.call() } }

    /** A READY user signed in on this device under the started activity (whose screen stays as it was); its handle. */
    private fun ready(): String = handle().also { launch(); signUp(it); settle(f.refresh()) }
    /**
     * Returns the id from createUser paired with the handle, since by() needs the handle while
     * model calls need the id.
     */
    private fun user(prefix: String = "other"): Pair<String, String> = handle(prefix).let { server.createUser(it, "N $it", "password1") to it }
    /**
     * A request from the other user, accepted by this device, gives a mutual friendship with one
     * call from each side.
     */
    private fun befriend(handle: String, id: String) {
        by(handle) { requestFriend(FriendRequest(myId)) }
        mine { acceptFriend(id) }
    }
    /**
     * Waits for the friends model to finish its current action as well as for the condition, so
     * the next action is not dropped while the model is busy.
     */
    private fun idle(what: () -> Boolean = { true }) = await { !f.busy && what() }
    private fun settle(job: Job) = await { job.isCompleted }

    @Test fun newerVersionIsKeptInstalledThroughACommittedSessionAndItsResultAsksTheUser() {
        ready()
        // Against the server's current version, the first check reports up to date.
        settle(f.checkUpdate())
        assertTrue(f.upToDate)
        try {
            // A higher version code makes the next check offer it. The finally block publishes the
            // lower version again, so later tests see themselves up to date.
            server.publish(61, "1.0.2", "apk-61".toByteArray())
            f.checkUpdate()
            await { f.update?.version == 61 && !f.upToDate }
            f.installUpdate(activity)
            // update cleared and updating false mean that the APK was downloaded and an installer
            // session was committed.
            await { f.update == null && !f.updating }
        } finally {
            server.publish(60, "1.0.1", "beacon-1.0.1".toByteArray())
        }
        assertFalse(f.updateFailed)
        val installer = app.packageManager.packageInstaller
        // Reporting success for the single session makes the app start its own UPDATE intent.
        shadowOf(installer).setSessionSucceeds(installer.allSessions.single().sessionId)
        assertEquals("app.beacon.UPDATE", shadowOf(app).nextStartedActivity.action)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // This relaunch carries what the installer's callback would: STATUS_PENDING_USER_ACTION
        // with the confirm intent in EXTRA_INTENT. MainActivity must then start that intent.
        relaunch(Intent("app.beacon.UPDATE").setClass(app, MainActivity::class.java).putExtra(Intent.EXTRA_INTENT, confirm)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun apkWithAWrongSha256FailsTheUpdateAndAbandonsTheSession() {
        ready()
        settle(f.checkUpdate())
        assertTrue(f.upToDate)
        // The expected digest is forced to a value other than the served APK's. The install must
        // then end with updateFailed, keep version 61 on offer and leave no installer session.
        f.update = AppVersion(61, "1.0.2", server.apkUrl, "0".repeat(64))
        f.installUpdate(activity)
        await { f.updateFailed && !f.updating }
        assertEquals(61, f.update?.version)
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test fun passkeySignUpRetriesWithoutRegisteringAgainAndLogsInAfterSignOut() {
        PasskeyAuthenticator.keys.clear()
        launch()
        login.invite = server.signupCode(user("inviter").second)
        val service = ComponentName(app, "app.beacon.host.PasskeyService")
        // With the passkey service removed, the first attempt fails with the network message.
        shadowOf(app.packageManager).removeService(service)
        val h = handle("pk")
        login.createWithPasskey(activity, h, "Pat")
        await { !login.busy }
        assertEquals("通信できませんでした", login.error)
        PasskeyAuthenticator.register(app)
        // After registering the service again, the same handle and name succeed and the flow
        // reaches TOTP_SETUP.
        login.createWithPasskey(activity, h, "Pat")
        await { login.totp != null && !login.busy }
        assertNull(login.error)
        assertEquals(State.TOTP_SETUP, login.state)
        // The authenticator holds a single key after two attempts.
        assertEquals(1, PasskeyAuthenticator.keys.size)
        login.signOut()
        await { login.state == State.SIGNED_OUT && !login.busy }
        // After signing out, the passkey alone signs back in to READY, and the server lists
        // exactly one passkey.
        login.loginPasskey(activity)
        await { login.state == State.READY }
        assertEquals(1, mine { passkeys() }.passkeys.size)
    }

    @Test fun pendingDevicesAreApprovedAndRejected() {
        val h = ready()
        val tablet = account("tablet")
        val laptop = account("laptop")
        // Both devices log in by password on an account without TOTP, so each one waits for
        // approval.
        runBlocking { tablet.loginPassword(h, "password1"); laptop.loginPassword(h, "password1") }
        login.loadPending()
        await { login.pending.size == 2 }
        // Each step waits for pending to shrink and for busy to clear, because a busy model would
        // drop the next action.
        login.approve(login.pending[0])
        await { login.pending.size == 1 && !login.busy }
        login.reject(login.pending[0])
        await { login.pending.isEmpty() && !login.busy }
        // The devices learn the outcome only when they poll checkApproval.
        runBlocking { tablet.checkApproval(); laptop.checkApproval() }
        assertEquals(State.READY, tablet.state)
        assertEquals(State.SIGNED_OUT, laptop.state)
    }

    @Test fun a401OnTheSessionCheckSignsOutAndClearsTheDevice() {
        signUp(handle())
        launch()
        await { f.me != null }
        // Plants an avatar cache file and a banner so the test can see that sign-out removes both.
        File(app.cacheDir, "avatars").apply { mkdirs() }.resolve("u1_1.jpg").writeText("x")
        Shared.banner = "hi" to "u1"
        // Logging out through the API kills the session without telling the model, so checkSession
        // gets a 401.
        mine { logout() }
        login.checkSession()
        // The 401 path returns to the welcome entry, removes the stored session, stops
        // ShareService, deletes the avatar cache and clears Shared.banner.
        await { login.state == State.SIGNED_OUT && !login.busy }
        assertEquals(LoginModel.Entry.WELCOME, login.entry)
        assertNull(app.getSharedPreferences("account", 0).getString("session", null))
        assertEquals(ShareService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertFalse(File(app.cacheDir, "avatars").exists())
        assertNull(Shared.banner)
    }

    @Test fun errorsShowThe401TextOrTheServerMessageAndABusyModelDropsASecondAction() {
        launch()
        val taken = user().second
        val fresh = handle("fresh")
        // Two actions are sent back to back. The create is dropped because the model is still busy
        // with the login, and fresh is still available afterwards.
        login.loginPassword(taken, "wrong-password")
        login.createWithPassword(fresh, "Fresh", "password1")
        await { !login.busy }
        // A 401 shows the app's fixed login text, not the server's message.
        assertEquals("ログインできませんでした。キーやコードをご確認ください。", login.error)
        assertTrue(runBlocking { login.isAvailable(fresh) })
        login.createWithPassword(taken, "Taken", "password1")
        await { !login.busy }
        // A 409 shows the server's message unchanged.
        assertEquals("このIDは使われています", login.error)
    }

    @Test fun unreachableServerShowsTheNetworkText() {
        // Takes a port from a socket that is opened and closed at once, so nothing listens there.
        // The property is restored in finally, so later launches reach the server.
        System.setProperty("beacon.api", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/v1")
        try { launch() } finally { System.setProperty("beacon.api", server.url) }
        login.loginPassword("someone", "password1")
        await { !login.busy }
        assertEquals("通信できませんでした", login.error)
    }

    @Test fun refreshLoadsMeMyStateFriendsAndRequests() {
        val h = ready()
        val (friend, fh) = user()
        val (asker, ah) = user()
        befriend(fh, friend)
        by(ah) { requestFriend(FriendRequest(myId)) }
        mine { setAvailability(Status.BUSY, 123L) }
        f.refresh()
        // Waits until both the incoming request and the BUSY status have arrived before checking
        // friends and me.
        await { f.requests.incoming.map { it.id } == listOf(asker) && f.myState?.status == Status.BUSY }
        assertEquals(listOf(friend), f.friends.map { it.id })
        assertEquals(h, f.me?.handle)
    }

    @Test fun friendRequestsAreSentAcceptedDeclinedAndUnfriended() {
        ready()
        val (a, ah) = user()
        val (b, bh) = user()
        val (c, _) = user()
        by(ah) { requestFriend(FriendRequest(myId)) }
        by(bh) { requestFriend(FriendRequest(myId)) }
        f.loadRequests()
        // Suggestions include the stranger c but leave out a, who has already asked to be friends.
        await { f.requests.incoming.size == 2 && f.suggestions.any { it.id == c } }
        assertTrue(f.suggestions.none { it.id == a })
        f.request(c)
        idle { f.requests.outgoing.any { it.id == c } }
        // After request, the profile is set and marked as requested.
        assertTrue(f.profile!!.requested)
        f.accept(a)
        idle { f.friends.any { it.id == a } }
        f.decline(b)
        idle { f.requests.incoming.isEmpty() }
        f.unfriend(a)
        idle { f.friends.isEmpty() }
        // Unfriending also clears isFriend on the open profile.
        assertFalse(f.profile!!.isFriend)
    }

    @Test fun searchFlagsFriendsIgnoresShortQueriesAndRerunsAfterARequest() {
        ready()
        val tag = handle("q")
        val friend = server.createUser("${tag}_a", "A", "password1")
        val b = server.createUser("${tag}_b", "B", "password1")
        befriend("${tag}_a", friend)
        f.refresh()
        await { f.friends.isNotEmpty() }
        settle(f.search(tag))
        // Sorted by handle, _a is the friend and _b is not, so the result flags are true then
        // false.
        assertEquals(listOf(true, false), f.suggestions.sortedBy { it.handle }.map { it.isFriend })
        // A two-character query is ignored, and the previous two results stay.
        settle(f.search("qq"))
        assertEquals(2, f.suggestions.size)
        val c = server.createUser("${tag}_c", "C", "password1")
        f.request(b)
        // A request reruns the last search, so c, created after that search, now appears.
        idle { f.suggestions.any { it.id == c } }
    }

    @Test fun profileIsMutedBlockedUnblockedAndReportedWithAReason() {
        ready()
        val (o, oh) = user()
        befriend(oh, o)
        f.refresh()
        await { f.friends.isNotEmpty() }
        f.openProfile(o)
        await { f.profile?.id == o }
        f.mute(o, true)
        idle { f.profile?.muted == true }
        var done = 0
        // block and report take completion callbacks; done counts calls across both.
        f.block(o) { done++ }
        idle { done == 1 }
        assertTrue(f.friends.isEmpty())
        settle(f.loadBlocks())
        assertEquals(listOf(o), f.blocks.users.map { it.id })
        f.unblock(o)
        idle { f.blocks.users.isEmpty() }
        // The draft carries the target and the free text, and report adds the reason. The server
        // receives all three in one ReportCreate.
        f.reportDraft = ReportCreate(o, text = "spam") to oh
        f.report(ReportCreate.Reason.SPAM) { done++ }
        idle { done == 2 }
        assertEquals(ReportCreate(o, ReportCreate.Reason.SPAM, "spam"), server.reports.last())
    }

    @Test fun setStateSendsAndReloadsMyState() {
        ready()
        f.setState(Status.AWAY, 999L)
        idle { f.myState?.status == Status.AWAY }
        // The until value reaches the server unchanged.
        assertEquals(999L, mine { availability() }.until)
    }

    @Test fun profileEditSendsOnlyChangedFieldsAndImagesAreCroppedJpegs() {
        val h = ready()
        by(h) { patchMe(ProfilePatch(bio = "from phone")) }
        var done = 0
        // Nothing differs from the loaded me, so nothing is sent, and me keeps its empty bio.
        f.saveProfile(f.me!!.displayName, h, "") { done++ }
        idle { done == 1 }
        assertNull(f.me!!.bio)
        // Only the name differs. The reloaded me shows the new name and the other client's bio, so
        // the bio was not overwritten.
        f.saveProfile("New", h, "") { done++ }
        idle { done == 2 }
        assertEquals("New" to "from phone", f.me!!.displayName to f.me!!.bio)
        // A 900x600 avatar comes back as 512x512 and a 1200x1600 banner as 1500x500, each within
        // its byte limit of 512 KiB and 1 MiB.
        f.uploadAvatar { Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888) }
        idle { f.me?.avatar != null }
        f.uploadBanner { Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888) }
        idle { f.me?.banner != null }
        val avatar = mine { avatar(myId, "1") }
        val banner = mine { banner(myId, "1") }
        assertTrue(avatar.size <= 512 * 1024 && banner.size <= 1024 * 1024)
        BitmapFactory.decodeByteArray(avatar, 0, avatar.size).run { assertEquals(512 to 512, width to height) }
        BitmapFactory.decodeByteArray(banner, 0, banner.size).run { assertEquals(1500 to 500, width to height) }
        f.deleteBanner()
        idle { f.me?.banner == null }
    }

    @Test fun passkeysAreAddedListedAndRemoved() {
        PasskeyAuthenticator.keys.clear()
        ready()
        f.addPasskey(activity)
        idle { f.passkeys.size == 1 }
        val id = f.passkeys[0].id
        // Reloading from the server lists the same id the add produced.
        settle(f.loadPasskeys())
        assertEquals(listOf(id), f.passkeys.map { it.id })
        f.removePasskey(id)
        idle { f.passkeys.isEmpty() }
    }

    @Test fun anotherDeviceIsListedAndRemoved() {
        val h = ready()
        val tablet = account("tablet")
        runBlocking { tablet.loginPassword(h, "password1") }
        // Approves through the API directly, so that loadDevices sees two devices.
        mine { approveDevice(pendingDevices().devices.single().id) }
        settle(f.loadDevices())
        assertEquals(2, f.devices.size)
        // devices[1] is the tablet. Removing it ends its session, so the tablet's me() fails.
        f.removeDevice(f.devices[1])
        idle { f.devices.size == 1 }
        assertTrue(runBlocking { runCatching { tablet.api.me() } }.isFailure)
    }

    @Test fun groupsAreCreatedUpdatedAndDeleted() {
        ready()
        var done = 0
        // A null id creates a group; a non-null id updates that group.
        f.saveGroup(null, "Hike", listOf("u1"), true) { done++ }
        idle { done == 1 }
        val g = f.groups.single()
        f.saveGroup(g.id, "Hike 2", listOf("u1", "u2"), false) { done++ }
        idle { done == 2 }
        assertEquals("Hike 2" to listOf("u1", "u2"), f.groups.single().let { it.name to it.members })
        f.deleteGroup(g.id) { done++ }
        idle { done == 3 }
        assertTrue(f.groups.isEmpty())
    }

    @Test fun signupInvitesAreCreatedSharedAndRevoked() {
        ready()
        var link = ""
        f.createSignupInvite { link = it }
        idle { link.isNotEmpty() }
        settle(f.loadSignupInvites())
        val code = f.signupInvites!!.invites.single().code
        // The shared link ends in /j/ followed by the invite code.
        assertTrue(link.endsWith("/j/$code"))
        f.revokeSignupInvite(code)
        idle { f.signupInvites!!.invites.isEmpty() }
    }

    @Test fun inviteUrlIsReusedUntilAnHourBeforeExpiryAndCarriesTheKey() {
        ready()
        val url = runBlocking { f.inviteUrl(false) }
        // A second call reuses the cached invite.
        assertEquals(url, runBlocking { f.inviteUrl(false) })
        val key = Base64.getUrlEncoder().withoutPadding().encodeToString(login.account.accountPublicKey)
        // Passing true appends the account public key after #, as unpadded URL-safe Base64.
        assertEquals("$url#$key", runBlocking { f.inviteUrl(true) })
        // Replaces the private invite with one expiring in 3000 s, under an hour, which forces a
        // new URL.
        FriendsModel::class.java.getDeclaredField("invite").apply { isAccessible = true }
            .set(f, Invite(url, System.currentTimeMillis() / 1000 + 3000))
        assertNotEquals(url, runBlocking { f.inviteUrl(false) })
    }

    @Test fun safetyNumbersAndTrustFollowTheVerifiedKey() {
        ready()
        val (o, oh) = user()
        by(oh) { putKeys("a2V5LW9uZQ") }
        val s = runBlocking { f.safety(o) }!!
        assertEquals(Account.Trust.UNVERIFIED, s.trust)
        // Six groups of exactly five digits each.
        assertTrue(s.numbers.size == 6 && s.numbers.all { it.matches(Regex("\\d{5}")) })
        f.markVerified(o, s.key)
        assertEquals(Account.Trust.VERIFIED, runBlocking { f.safety(o) }!!.trust)
        by(oh) { putKeys("a2V5LXR3bw") }
        assertEquals(Account.Trust.CHANGED, runBlocking { f.safety(o) }!!.trust)
    }

    @Test fun imageCacheKeepsOneFilePerIdAcrossVersions() {
        ready()
        val (o, oh) = user()
        by(oh) { putAvatar(byteArrayOf(1, 2, 3)) }
        val dir = File(app.cacheDir, "avatars")
        // The first call returns null and downloads in the background into
        // avatars/<id>_<version>.jpg.
        assertNull(f.avatar(o, "1"))
        await { dir.resolve("${o}_1.jpg").exists() }
        f.avatar(o, "2")
        // Asking for version 2 replaces the file, so only one file per id remains.
        await { dir.list()!!.toList() == listOf("${o}_2.jpg") }
    }

    @Test fun totpIsSetUpAndEnabledFromSettings() {
        ready()
        f.loadTotpSetup()
        idle { f.totpSetup != null }
        var done = false
        f.enableTotp(ApiServer.totp(f.totpSetup!!.secret)) { done = true }
        idle { done }
        assertTrue(f.me!!.totp)
        // Enabling TOTP also clears the setup held in the model.
        assertNull(f.totpSetup)
    }

    @Test fun carIsLoadedAndSaved() {
        ready()
        // Saved through Account directly, so loadCar must read it back from there.
        login.account.saveCar(Car("Fit", "red", "1234", 4))
        settle(f.loadCar())
        assertEquals("Fit", f.car?.name)
        var done = false
        f.saveCar(Car("Note", "blue", "5678", 5)) { done = true }
        idle { done }
        assertEquals("Note", login.account.car()?.name)
    }

    @Test fun badgesAreSavedAndAtMostThreeShown() {
        ready()
        val (_, oh) = user("org")
        server.makeOfficial(oh)
        // Checking in to four events gives four badges.
        repeat(4) {
            val e = by(oh) { createOfficialEvent(OfficialEventCreate("E$it", 1L, checkinCode = "c")).id }
            mine { joinOfficial(e, true); checkin(e, "c", null) }
        }
        settle(f.loadBadges())
        val ids = f.badges.map { it.id }
        var saved = false
        // The first badge is saved as shown, and each showBadge adds one more. The fourth stays
        // hidden, so the shown ones are the first three in order.
        f.saveBadges(ids.take(1)) { saved = true }
        idle { saved }
        settle(f.showBadge(ids[1]))
        settle(f.showBadge(ids[2]))
        settle(f.showBadge(ids[3]))
        assertEquals(ids.take(3), f.badges.filter { (it.shownOrder ?: 0) > 0 }.sortedBy { it.shownOrder }.map { it.id })
    }

    @Test fun officialAppliesAndCreatesAnnouncesAndCancelsAnEventWithABadgeImage() {
        val h = ready()
        f.applyOfficial(OfficialApply("Org", "events"))
        // The status stays PENDING until the server marks the user official.
        idle { f.official == OfficialStatus.Status.PENDING }
        server.makeOfficial(h)
        settle(f.loadOfficial())
        assertEquals(OfficialStatus.Status.APPROVED, f.official)
        // The picked image becomes the draft, which createOfficialEvent attaches to the event and
        // then clears.
        settle(f.pickEventImage { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888) })
        var id = ""
        f.createOfficialEvent(OfficialEventCreate("Fes", 1L, "Hall", checkinCode = "c", badge = true, badgeName = "Fan")) { id = it }
        idle { id.isNotEmpty() }
        assertEquals(id, f.officialPage!!.second.events.single().id)
        assertTrue(f.officialPage!!.second.events.single().image != null && f.badgeDraft.jpeg == null)
        f.announce(id, "Doors open") {}
        // The announcement appears on the open official event.
        idle { f.officialEvent?.announcements == listOf("Doors open") }
        settle(f.loadVenue(id))
        assertEquals("Hall", f.venue?.second?.name)
        f.cancelOfficialEvent(id)
        idle { f.officialEvent?.cancelled == true }
    }

    @Test fun followedOfficialsEventIsListedJoinedAndCheckedIn() {
        ready()
        val (o, oh) = user("org")
        server.makeOfficial(oh)
        val e = by(oh) { createOfficialEvent(OfficialEventCreate("Live", 1L, checkinCode = "c", badgeName = "Fan")).id }
        settle(f.loadOfficials())
        assertTrue(f.officials.any { it.id == o })
        // Following loads the official's events and marks both the officials list entry and the
        // profile as followed.
        f.follow(o, true)
        idle { f.officialEvents.any { it.id == e } }
        assertTrue(f.officials.single { it.id == o }.following && f.profile!!.following)
        settle(f.openOfficialPage(o))
        assertEquals(listOf(e), f.officialPage!!.second.events.map { it.id })
        f.openOfficialEvent(e)
        await { f.officialEvent?.id == e }
        f.joinOfficial(e, true)
        // Joining counts this user as the only participant.
        idle { f.officialEvent?.participants == 1 }
        var badge: Badge? = null
        // Checking in with the event's code returns the badge named when the event was created.
        f.checkin(e, "c", null) { badge = it }
        idle { badge != null }
        assertEquals("Fan", badge!!.name)
    }
}
