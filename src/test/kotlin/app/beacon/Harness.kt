/*
 * Holds the shared test harness: one ApiServer started lazily for the whole JVM and published
 * through the beacon.api system property, unique handle generation, and the AppTest base class.
 * AppTest launches MainActivity, drives the Compose UI and signs users up through Account.
 * Subclasses call launch() to get the LoginModel the activity owns. They then wait with await(),
 * which advances the Robolectric main looper so that coroutines and delayed work actually run. The
 * server is touched in AppTest's init, so the property is set before any activity or Account reads
 * it.
 */
package app.beacon

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.beacon.core.Account
import app.beacon.host.ApiServer
import app.beacon.host.PasskeyAuthenticator
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The API replacement, started once and set as the app's API. */
val server: ApiServer by lazy { ApiServer().start().also { System.setProperty("beacon.api", it.url) } }

/**
 * Appended to every handle so that two calls falling on the same nanoTime remainder still differ,
 * e.g. user_123456_7 and then user_123456_8.
 */
private var seq = 0

/** A fresh handle for each user a test makes. */
fun handle(prefix: String = "user") = "${prefix}_${System.nanoTime() % 1_000_000}_${++seq}"

/** Starts MainActivity as the system would, against the replacement, with the passkey stand-in. */
abstract class AppTest {
    /**
     * Touching server forces the lazy start, so beacon.api is set before any test launches the
     * app.
     */
    init {
        server
    }

    /**
     * The empty rule starts no activity, so each test chooses when to launch and with which
     * intent.
     */
    @get:Rule val rule = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null
    lateinit var login: LoginModel

    /**
     * Registers the passkey authenticator with the platform service turned off before the activity
     * starts. It then captures the activity's LoginModel through ViewModelProvider, so tests act
     * on the same instance the screens use.
     */
    fun launch(intent: Intent? = null): LoginModel {
        PasskeyAuthenticator.disablePlatformService()
        PasskeyAuthenticator.register(app)
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        scenario!!.onActivity { login = ViewModelProvider(it)[LoginModel::class.java] }
        return login
    }

    /**
     * Closes the previous scenario first, so that only one MainActivity is resumed afterwards.
     */
    fun relaunch(intent: Intent? = null): LoginModel {
        scenario?.close()
        return launch(intent)
    }

    /** Each test has a new Application; androidx's ViewModel factory keeps the first one in a static. */
    @Before fun newApplication() {
        // Clearing the private static _instance by reflection makes the next factory lookup bind
        // to this test's Application. The field name is internal to androidx.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After fun close() {
        scenario?.close()
    }

    /** Waits for [what], moving the main looper's clock on so that delays (polling, debounce) pass. */
    fun await(ms: Long = 10_000, what: () -> Boolean) = rule.waitUntil(ms) {
        // Each poll moves the simulated main-looper clock by 100 ms, so delayed main-thread work
        // runs even though waitUntil measures real time.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        what()
    }

    /**
     * On timeout, prints the whole semantics tree before rethrowing, so the failure shows what was
     * on screen.
     */
    fun shows(text: String) = try {
        await { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("DEBUG missing '$text':\n" + rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE))
        throw e
    }

    fun tap(text: String) {
        shows(text)
        // Scrolling throws for a node outside a scrollable container, so runCatching ignores that
        // and the click still happens.
        rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** The [i]th text field on screen. */
    fun field(i: Int): SemanticsNodeInteraction = rule.onAllNodes(hasSetTextAction())[i]

    /**
     * Indexes count every editable node in semantics order, so a field added above shifts the
     * indexes of all later ones.
     */
    fun type(i: Int, text: String) {
        field(i).apply { runCatching { performScrollTo() } }.performTextInput(text)
    }

    /** The TOTP secret of the last [signUp] with TOTP on. */
    var secret = ""

    /**
     * Builds an Account for a named device on the test server's URL. Tests use distinct names for
     * distinct devices.
     */
    fun account(device: String) = Account(app, server.url, device)

    /** Signs [handle] up through an Account as the screens do (TOTP on or skipped); READY; its recovery codes. */
    fun signUp(handle: String, account: Account = Shared.account(app), totp: Boolean = false): List<String> = runBlocking {
        // A fresh inviter for each call supplies an issued signup code, so the new user is never
        // waitlisted.
        val inviter = handle("inviter")
        server.createUser(inviter, "Inviter", "password1")
        account.register(handle, "Name $handle", "password1", null, server.signupCode(inviter), false)
        // The secret is saved into secret as a side effect, so tests can later compute valid codes
        // for other devices.
        if (totp) account.totpVerify(ApiServer.totp(account.totpSetup().secret.also { secret = it })) else account.totpSkip()
        // The codes are read before recoveryCodesSaved empties the pending list. profileDone then
        // finishes the profile step, so the account ends READY with nothing pending.
        account.pendingRecoveryCodes.also {
            account.recoveryCodesSaved()
            account.profileDone()
        }
    }
}
