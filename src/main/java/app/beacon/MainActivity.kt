/*
 * Sets up a splash screen, edge-to-edge layout, the Mapbox persistent language setting ("ja") and
 * Compose content made of LoginFlow wrapping AppShell, plus InAppBanner. Shared.foreground is true
 * between onStart and onStop. The launching intent and any later one from onNewIntent both go
 * through handle, which writes into the activity-scoped LoginModel that the composables also
 * receive.
 */
package app.beacon

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import app.beacon.ui.AppShell
import app.beacon.ui.InAppBanner
import app.beacon.ui.LoginFlow
import app.beacon.ui.theme.BeaconTheme
import com.mapbox.bindgen.Value
import com.mapbox.common.SettingsServiceFactory
import com.mapbox.common.SettingsServiceStorageType

class MainActivity : ComponentActivity() {
  private val login: LoginModel by viewModels()

  override fun onCreate(savedInstanceState: Bundle?) {
    installSplashScreen()
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    SettingsServiceFactory.getInstance(SettingsServiceStorageType.PERSISTENT)
      .set("com.mapbox.common.i18n.language", Value("ja"))
    handle(intent)
    setContent {
      BeaconTheme {
        Box {
          LoginFlow(login) {
            AppShell(login)
          }
          // A banner tap stores its target in login.open, the same field that an "open" extra sets
          // in handle.
          InAppBanner { login.open = it }
        }
      }
    }
  }

  override fun onStart() {
    super.onStart()
    Shared.foreground = true
  }

  override fun onStop() {
    Shared.foreground = false
    super.onStop()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    handle(intent)
  }

  // Routes update results, shared text and deep links (OAuth redirects, invites, joins).
  private fun handle(intent: Intent?) {
    // Update results return early, so they are never treated as shares or deep links.
    if (intent?.action == "app.beacon.UPDATE") {
      Updater.onResult(this, intent)
      return
    }
    intent?.getStringExtra("open")?.let { login.open = it }
    if (intent?.action == Intent.ACTION_SEND) {
      intent.getStringExtra(Intent.EXTRA_TEXT)?.let {
        login.shared = it to intent.getStringExtra(Intent.EXTRA_SUBJECT)
      }
      return
    }
    val uri = intent?.data ?: return
    val path = uri.path
    // Only the first matching prefix applies, and a URI with a null or non-matching path is
    // ignored.
    when {
      path?.startsWith("/oauth/") == true -> login.handleRedirect(uri)
      path?.startsWith("/i/") == true -> login.friends.pendingInvite = uri
      path?.startsWith("/j/") == true -> login.openJoin(uri)
    }
  }
}
