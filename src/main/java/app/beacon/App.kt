/*
 * Keeps app-wide state and small platform hooks. Shared builds one Account per Context and caches
 * it. It also holds a plain foreground flag and a Compose-observed banner, which signedOut clears
 * along with the cached avatars. Updater passes installs on to installUpdate and starts the
 * installer's confirmation screen when the installer says it needs the user. oauthStart sends the
 * browser to the API's sign-in path for a provider.
 */
package app.beacon

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.IBinder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.beacon.core.Account
import app.beacon.core.api.models.AppVersion
import app.beacon.core.api.models.Provider
import kotlinx.coroutines.CoroutineScope
import java.io.File

/** App-wide state that the activity and the models share. */
object Shared {
    /**
     * Cached together with the Context it was built for, so account() can tell whether the cache
     * fits the caller.
     */
    private var account: Pair<Context, Account>? = null

    /** The one Account of this application, created on first use. */
    @Synchronized
    fun account(app: Context): Account {
        // Compares by identity: a call with any other Context object builds a new Account and
        // replaces the cached pair.
        account?.takeIf { it.first === app }?.let { return it.second }
        // When the system property beacon.api is set, it overrides the built-in API URL.
        return Account(app, System.getProperty("beacon.api") ?: BuildConfig.API_URL).also { account = app to it }
    }

    /**
     * Unlike banner, this is a plain field, so changing it recomposes nothing.
     */
    var foreground = false

    /** Text to the target that a tap opens; the in-app banner shows it. */
    var banner by mutableStateOf<Pair<String, String>?>(null)

    /** Clears what the signed-out user left on the device. */
    fun signedOut(app: Context) {
        // Removes the avatars directory under the cache and everything in it; the result of the
        // delete is not checked.
        File(app.cacheDir, "avatars").deleteRecursively()
        // banner is Compose state, so every screen that reads it redraws without the banner.
        banner = null
    }
}

// Parts of the larger program; nothing in this commit starts work in them, so closing stops nothing.
class RecruitModel(account: Account, scope: CoroutineScope, app: Application) {
    fun closeAll() {}
}

class DmModel(account: Account, scope: CoroutineScope, app: Application) {
    fun close() {}
}

class GroupChatModel(account: Account, scope: CoroutineScope, app: Application) {
    fun close() {}
}

class OfficialPostModel(account: Account, scope: CoroutineScope, app: Application)

/** Location sharing; sign-out stops it. */
class ShareService : Service() {
    /**
     * Returning null means nothing can bind to the service; it is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun stop(context: Context) {
            // Stops the service by its class, whichever Context started it.
            context.stopService(Intent(context, ShareService::class.java))
        }
    }
}

/** Where installUpdate and the installer's result intent meet. */
object Updater {
    suspend fun install(context: Context, version: AppVersion) = installUpdate(context, version)

    /** Shows the installer's confirmation when it asks for the user; other statuses need nothing. */
    fun onResult(activity: Activity, intent: Intent) {
        // A missing status reads as STATUS_FAILURE, so such an intent falls through the check
        // below and is ignored.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) return
        // The untyped getParcelableExtra works on every API level; the suppression only silences
        // its deprecation warning.
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { activity.startActivity(it) }
    }
}

/** Opens the API's sign-in page for [provider] in the browser. */
fun oauthStart(model: LoginModel, context: Context, provider: Provider) {
    // For example, provider GOOGLE gives "<baseUrl>/oauth/google". NEW_TASK lets a non-activity
    // Context start the browser.
    context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse("${model.account.api.baseUrl}/oauth/${provider.name.lowercase()}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
