package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beacon.LoginModel
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

// Welcome screen of the creator app: the cover, the "Beacon" / "Creator" titles, the
// error line, and the actions to create an account or log into an existing one.
@Composable
private fun CreatorWelcome(model: LoginModel) {
    val colors = Beacon.colors
    // The background comes before systemBarsPadding, so the ground colour fills behind the system
    // bars while the cover and buttons stay inset from them.
    Box(Modifier.fillMaxSize().background(colors.ground).systemBarsPadding()) {
        BeaconCover(colors.official, Modifier.fillMaxWidth().height(390.dp), 250.dp, 130.dp, 80.dp, 8.dp)
        // Titles start at 320dp while the cover is 390dp tall, so they overlap its lower 70dp. Box
        // draws later children on top, so this column must stay after the cover.
        Column(Modifier.align(Alignment.TopCenter).padding(top = 320.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(Space.s1)) {
            Text("Beacon", color = colors.ink, fontSize = 56.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, lineHeight = 60.sp)
            Text("Creator", color = colors.official, style = MaterialTheme.typography.titleLarge, letterSpacing = 4.sp)
        }
        Column(Modifier.align(Alignment.BottomCenter).padding(start = Space.s6, end = Space.s6, bottom = 40.dp), verticalArrangement = Arrangement.spacedBy(Space.s3)) {
            ErrorLine(model.error)
            // The button only sets model.entry; it does not navigate from this screen.
            PrimaryButton(BeaconIcons.key, "アカウントを作成", fill = colors.official, ink = colors.onOfficial) { model.entry = LoginModel.Entry.CREATE }
            // Secondary action: a plain icon-and-text row leading to the login entry.
            Row(
                Modifier.align(Alignment.CenterHorizontally).height(48.dp).clip(CircleShape).clickable { model.entry = LoginModel.Entry.LOGIN }.padding(horizontal = Space.s4),
                horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.CenterVertically
            ) {
                // The content description is null because the adjacent "ログイン" text already labels
                // the clickable row.
                Icon(BeaconIcons.login, null, tint = colors.official)
                Text("ログイン", color = colors.official, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
