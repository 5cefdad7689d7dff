/*
 * Runs the sign-in and account-setup screens as Compose state, and owns the feature models that
 * share the same Account. User actions go through run, which allows one action at a time, turns
 * failures into error text and then copies account.state into state, so the UI follows the step
 * the Account has reached. Signup goes through register, an optional passkey, TOTP setup and
 * recovery codes. Login uses a password or a passkey, then possibly TOTP or a recovery code.
 * Loaders and polls such as waitForApproval, loadPending and checkSession launch directly on
 * viewModelScope and skip the busy guard.
 */
package app.beacon

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.beacon.core.Account
import app.beacon.core.ApiException
import app.beacon.core.api.models.Device
import app.beacon.core.api.models.Provider
import app.beacon.core.api.models.SignupInviteCheck
import app.beacon.core.api.models.Suspension
import app.beacon.core.api.models.TotpSetup
import app.beacon.core.api.models.Waitlist
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

class LoginModel(
    app: Application,
) : AndroidViewModel(app) {
    /**
     * OAuth sign-in entry points are kept but disabled.
     */
    companion object {
        /**
         * Number of letters and digits an invite must have once separators are stripped; openJoin
         * ignores links of any other length.
         */
        private const val INVITE_LENGTH = 8
        const val OAUTH_ENABLED = false
        /**
         * HTTP status that run, loadSuspension and checkSession treat as a rejected credential or
         * a dead session, apart from other failures.
         */
        private const val UNAUTHORIZED = 401
    }

    /**
     * Single Account that every flow below and each feature model talks to.
     */
    val account = Shared.account(app)

    enum class Entry {
        WELCOME,
        CREATE,
        LOGIN,
    }

    /**
     * Copy of account.state that changes only where it is reassigned, such as the end of each run,
     * so it can lag behind Account in between.
     */
    var state by mutableStateOf(account.state)
        private set
    var entry by mutableStateOf(Entry.WELCOME)
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    /**
     * Stays null until a setup is fetched; loadTotp reuses a value that is already here instead of
     * fetching again.
     */
    var totp by mutableStateOf<TotpSetup?>(null)
        private set
    /**
     * Passed to register on each signup; signOut sets it back to null.
     */
    var signupToken by mutableStateOf<String?>(null)
        private set
    var pending by mutableStateOf<List<Device>>(emptyList())
        private set
    /**
     * Set after a successful login to a pair: the @-prefixed handle or a fixed title, then a fixed
     * label for the method.
     */
    var loginLabel by mutableStateOf<Pair<String, String>?>(null)
        private set
    var invite by mutableStateOf("")
    var inviteCheck by mutableStateOf<SignupInviteCheck?>(null)
        private set
    var waitlist by mutableStateOf<Waitlist?>(null)
        private set
    var needsProfile by mutableStateOf(account.needsProfile)
        private set
    var suspension by mutableStateOf<Suspension?>(null)
        private set
    /**
     * takeRestored is read once, when the model is created.
     */
    var restored by mutableStateOf(account.takeRestored())

    /**
     * Feature models get the same Account and viewModelScope, so work they launch in that scope
     * ends when this ViewModel is cleared.
     */
    val friends =
        FriendsModel(
            account,
            viewModelScope,
            File(app.cacheDir, "avatars"),
        )
    val recruits = RecruitModel(account, viewModelScope, app)
    val dms = DmModel(account, viewModelScope, app)
    val groupChats = GroupChatModel(account, viewModelScope, app)
    val officialPosts = OfficialPostModel(account, viewModelScope, app)

    var shared by mutableStateOf<Pair<String, String?>?>(null)
    var open by mutableStateOf<String?>(null)

    // Runs one user action at a time, tracking busy and surfacing failures as error text.
    private fun run(block: suspend () -> Unit) {
        // A second action started while one is running is dropped, not queued; busy is reset only
        // in finally.
        if (busy) return
        busy = true
        error = null
        viewModelScope.launch {
            try {
                block()
            } catch (error: ApiException) {
                // A 401 shows a fixed message. Other API errors show their own message, or a
                // generic one when it is null.
                this@LoginModel.error =
                    if (error.status == UNAUTHORIZED) {
                        "ログインできませんでした。キーやコードをご確認ください。"
                    } else {
                        error.message ?: "通信できませんでした"
                    }
            } catch (error: Throwable) {
                this@LoginModel.error = "通信できませんでした"
            } finally {
                // state is re-read on failure too, so a flow that partly succeeded, for example
                // registered but with the passkey prompt cancelled, still shows the step the
                // Account reached.
                state = account.state
                busy = false
            }
        }
    }

    /**
     * Any error counts as unavailable, so a network failure reports the handle as taken.
     */
    suspend fun isAvailable(handle: String): Boolean =
        try {
            account.idAvailable(handle)
        } catch (_: Throwable) {
            false
        }

    fun createWithPasskey(
        context: Context,
        handle: String,
        name: String,
    ) {
        run {
            // registered lets a retry after a failed or cancelled passkey prompt repeat only the
            // passkey steps, without calling register again.
            if (!registered) {
                account.register(handle, name, null, signupToken, inviteCode, false)
                registered = true
            }
            val optionsJson = account.passkeyRegisterOptions()
            val credentials = CredentialManager.create(context)
            val response =
                credentials.createCredential(
                    context,
                    CreatePublicKeyCredentialRequest(optionsJson),
                )
            account.registerPasskey(
                (response as CreatePublicKeyCredentialResponse).registrationResponseJson,
            )
            // TOTP setup is fetched only after the passkey is stored, which makes it the next
            // signup step.
            totp = account.totpSetup()
        }
    }

    fun createWithPassword(
        handle: String,
        name: String,
        password: String?,
    ) {
        run {
            account.register(handle, name, password, signupToken, inviteCode, false)
            totp = account.totpSetup()
        }
    }

    private var registered = false

    /**
     * Reads the live invite field, so the code that was typed or filled in by openJoin goes to
     * register.
     */
    private val inviteCode: String
        get() = invite

    suspend fun checkInvite(code: String) {
        // Cleared first so a result for an old code never shows for a new one; an empty code or
        // any failure leaves it null.
        inviteCheck = null
        if (code.isEmpty()) return
        inviteCheck =
            try {
                account.api.checkSignupInvite(code)
            } catch (_: Throwable) {
                null
            }
    }

    fun openJoin(uri: Uri) {
        // The last path segment is the bare invite code.
        val raw = uri.lastPathSegment?.uppercase() ?: return
        // Example: a last segment "ab12-cd34" becomes "AB12-CD34" after uppercase, then "AB12CD34"
        // (8 characters), and is stored as "AB12-CD34".
        val code = raw.filter { it.isLetterOrDigit() }
        // Links are ignored unless signed out, so an open session is never pushed back to the
        // create screen.
        if (state != Account.State.SIGNED_OUT || code.length != INVITE_LENGTH) return
        invite = "${code.take(4)}-${code.drop(4)}"
        entry = Entry.CREATE
    }

    fun loadWaitlist() =
        viewModelScope.launch {
            // A failure leaves the previous waitlist value in place without showing an error.
            runCatching { waitlist = account.waitlist() }
        }

    fun waitlistDone() {
        // Re-reads account.state without any network call.
        state = account.state
    }

    fun loadTotp() {
        run {
            if (totp == null) totp = account.totpSetup()
        }
    }

    fun verifyTotp(code: String) {
        run { account.totpVerify(code) }
    }

    fun skipTotp() {
        run { account.totpSkip() }
    }

    fun recoveryCodesSaved() {
        // Not wrapped in run, so it has no busy guard or error text; needsProfile and state are
        // copied right after so the UI can move on.
        account.recoveryCodesSaved()
        needsProfile = account.needsProfile
        state = account.state
    }

    fun profileDone() {
        account.profileDone()
        needsProfile = false
    }

    // login flows ------------------------------------------------------

    fun loginPassword(
        handle: String,
        password: String,
    ) {
        run {
            account.loginPassword(handle, password)
            loginLabel = "@$handle" to "パスワード"
        }
    }

    fun loginPasskey(context: Context) {
        run {
            val optionsJson = account.passkeyLoginOptions()
            val credentials = CredentialManager.create(context)
            val response =
                credentials.getCredential(
                    context,
                    GetCredentialRequest(listOf(GetPublicKeyCredentialOption(optionsJson))),
                )
            account.loginPasskey((response.credential as PublicKeyCredential).authenticationResponseJson)
            loginLabel = "ログイン" to "パスキー"
        }
    }

    fun recovery(code: String) {
        run {
            // At the TOTP step the code finishes the login; otherwise it
            // self-approves a device that is waiting for approval.
            if (state == Account.State.TOTP) {
                account.recoveryLogin(code)
            } else {
                val approved = account.approveSelfWithCode(code)
                // A wrong code is reported here directly, because no exception is thrown. run's
                // finally leaves error alone, so this message stays.
                if (!approved) error = "コードが違います"
            }
        }
    }

    fun startOAuth(
        context: Context,
        provider: Provider,
    ) {
        run {
            oauthStart(this@LoginModel, context, provider)
        }
    }

    fun loadSuspension() {
        run {
            // Only a 401 is handled here; any other error is rethrown and becomes run's error
            // text.
            try {
                suspension = account.suspension()
            } catch (error: ApiException) {
                if (error.status != UNAUTHORIZED) throw error
                // The session is no longer valid: clear it and route back to login.
                account.logout()
                entry = Entry.LOGIN
            }
        }
    }

    /**
     * Validates the persisted session. A 401 signs out so navigation
     * picks the right screen; other errors are ignored.
     */
    fun checkSession() =
        viewModelScope.launch {
            try {
                // Only whether the call fails matters; the result is discarded.
                account.api.me()
            } catch (error: Throwable) {
                if (error is ApiException &&
                    error.status == UNAUTHORIZED
                ) {
                    // signOut goes through run, so it is skipped if another action is busy at that
                    // moment.
                    signOut()
                }
            }
        }

    fun appeal(text: String) {
        run {
            account.appeal(text)
            suspension = account.suspension()
        }
    }

    fun waitForApproval() {
        viewModelScope.launch {
            // Polls every 3 seconds until Account leaves AWAITING_APPROVAL; a failed check is
            // ignored and tried again on the next pass.
            while (account.state == Account.State.AWAITING_APPROVAL) {
                runCatching { account.checkApproval() }
                state = account.state
                delay(3000)
            }
        }
    }

    fun loadPending() =
        viewModelScope.launch {
            // A failure shows an empty list rather than an error.
            pending =
                runCatching { account.pendingDevices() }
                    .getOrElse { emptyList() }
        }

    fun approve(d: Device) {
        run {
            account.approve(d)
            // The list is fetched again so it matches the server after the change.
            pending = account.pendingDevices()
        }
    }

    fun reject(d: Device) {
        run {
            account.reject(d)
            pending = account.pendingDevices()
        }
    }

    fun handleRedirect(uri: Uri) {
        // Intentionally a no-op.
    }

    fun signOut() {
        run {
            // Feature connections and the share service are stopped before logout ends the
            // session.
            recruits.closeAll()
            dms.close()
            groupChats.close()
            ShareService.stop(getApplication<Application>())
            account.logout()
            Shared.signedOut(getApplication<Application>())
            // Reset so the next signup calls register again and no TOTP setup, signup token or
            // device list carries over to another account.
            registered = false
            totp = null
            signupToken = null
            pending = emptyList()
            entry = Entry.WELCOME
        }
    }
}
