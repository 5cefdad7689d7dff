package app.beacon.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.beacon.LoginModel
import app.beacon.core.api.models.Provider
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

/** Welcome screen: tour, then the create and login entry points. */
@Composable
fun Welcome(model: LoginModel) {
    val c = Beacon.colors
    val context = LocalContext.current
    // Background comes before systemBarsPadding so the ground colour fills behind the status and
    // navigation bars while the content stays inset from them.
    Column(Modifier.fillMaxSize().background(c.ground).systemBarsPadding()) {
        WelcomeTour(Modifier.padding(top = 40.dp))
        // The weighted spacer takes all leftover height, keeping the tour at the top and the
        // actions at the bottom.
        Spacer(Modifier.weight(1f))
        Column(
            Modifier.padding(start = Space.S6, end = Space.S6, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(Space.S3)
        ) {
            ErrorLine(model.error)
            PrimaryButton(
                icon = BeaconIcons.key,
                label = "Beacon IDを作成",
                onClick = { model.entry = LoginModel.Entry.CREATE }
            )
            // Order matters: clip before clickable keeps the ripple inside the circle, and padding
            // after clickable makes the padded area part of the touch target. The 48dp height
            // meets the usual minimum touch size.
            Row(
                Modifier.align(Alignment.CenterHorizontally)
                    .height(48.dp)
                    .clip(CircleShape)
                    .clickable { model.entry = LoginModel.Entry.LOGIN }
                    .padding(horizontal = Space.S4),
                horizontalArrangement = Arrangement.spacedBy(Space.S2),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Null content description, because the text beside it already names the action.
                Icon(BeaconIcons.login, null, tint = c.primary)
                Text(
                    "Beacon IDでログイン", style = MaterialTheme.typography.titleMedium,
                    color = c.primary
                )
            }
        }
    }
}

/** Starts the OAuth flow for the given provider. */
private fun startOAuthLogin(model: LoginModel, context: Context, provider: Provider) {
    model.startOAuth(context, provider)
}
