/*
 * Opens a full-install session and streams the download into it through a SHA-256 digest. The
 * digest is compared with the version before the session is committed. Any IOException abandons
 * the session before rethrowing, so a half-written session is not left open.
 */
package app.beacon

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import app.beacon.core.api.models.AppVersion
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest

// Downloads the APK, checks its SHA-256 against the version and commits it to an installer session.
suspend fun installUpdate(context: Context, version: AppVersion) {
  val installer = context.packageManager.packageInstaller
  val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
  val session = installer.openSession(id)
  try {
    val url = URL(version.url)
    val conn = url.openConnection() as HttpURLConnection
    val md = MessageDigest.getInstance("SHA-256")
    try {
      if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("download ${conn.responseCode}")
      DigestInputStream(conn.inputStream, md).use { input ->
        session.openWrite("beacon.apk", 0, conn.contentLengthLong).use { out ->
          input.copyTo(out)
          session.fsync(out)
        }
      }
    } finally {
      conn.disconnect()
    }
    // Formats each digest byte as two lowercase hex digits, e.g. 0x0A becomes "0a", so the
    // comparison with version.sha256 is case-sensitive.
    val sha = md.digest().joinToString("") { "%02x".format(it) }
    if (sha != version.sha256) throw IOException("sha256")
    val intent = PendingIntent.getActivity(
      context, 0,
      Intent(context, MainActivity::class.java).setAction("app.beacon.UPDATE"),
      PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // The install result arrives later as this pending intent with action app.beacon.UPDATE, which
    // MainActivity routes to Updater.onResult.
    session.commit(intent.intentSender)
    session.close()
  } catch (e: IOException) {
    session.abandon()
    throw e
  }
}
