package app.beacon.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.beacon.core.api.models.TotpSetup
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import kotlinx.coroutines.launch

// Authenticator setup step: a QR code that opens the authenticator app, a copyable secret,
// then the code entry and the error line. Shows a spinner while the setup is still loading.
@Composable
fun ColumnScope.TotpBody(
    t: TotpSetup?,
    code: String,
    onCode: (String) -> Unit,
    error: String?
) {
    val context: Context = LocalContext.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    if (t == null) {
        CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
    } else {
        val uri = t.uri
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .clip(RoundedCornerShape(24.dp))
                .background(Beacon.colors.surfaceContainer)
                .padding(Space.s4),
        ) {
            QrCode(
                uri,
                Modifier
                    .size(176.dp)
                    .clickable(onClickLabel = "認証アプリで開く") {
                        // startActivity throws if no installed app handles this URI; the failure
                        // is swallowed, so the tap then does nothing.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(t.uri))) }
                    },
            )
        }
        Row(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .height(40.dp)
                .clip(CircleShape)
                .background(Beacon.colors.surfaceContainer)
                .clickable(onClickLabel = "コピー") {
                    scope.launch {
                        // setClipEntry is a suspend function, so it runs in the composition's
                        // scope, which is cancelled when this body leaves the screen.
                        clipboard.setClipEntry(
                            ClipEntry(
                                ClipData.newPlainText("Beacon 認証シークレット", t.secret),
                            ),
                        )
                    }
                }
                .padding(horizontal = Space.s4),
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative: the row's click label and the secret text already describe the action.
            Icon(
                BeaconIcons.copy,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Beacon.colors.ink,
            )
            // Groups of four make the secret easier to type by hand, e.g. "ABCDEFGHIJ" shows as
            // "ABCD EFGH IJ". The clipboard gets the ungrouped secret.
            Text(
                text = t.secret.chunked(4).joinToString(" "),
                style = MaterialTheme.typography.labelLarge,
                color = Beacon.colors.ink,
            )
        }
    }
    // Outside the null check, so the code field and error line show even while the spinner is up.
    CodeInput(code, onCode)
    ErrorLine(error)
}
