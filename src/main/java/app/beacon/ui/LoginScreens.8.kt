package app.beacon.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.beacon.LoginModel

@Composable
private fun ProfileSetup(model: LoginModel) {
    val friends = model.friends
    var name by rememberSaveable { mutableStateOf("") }
    var bio by rememberSaveable { mutableStateOf("") }
    // Keyed on Unit, so it refreshes once on entering this screen. Next stays disabled until me is
    // loaded.
    LaunchedEffect(Unit) { friends.refresh() }
    Page(null, 4, 4, footer = {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            PrimaryButton(BeaconIcons.Next, "次へ",
                enabled = name.isNotBlank() && friends.me != null,
                loading = friends.busy) {
                // Read friends.me into a local so the null check holds for the call below. The
                // button's enabled flag was computed at composition and may be stale by the time
                // of the click.
                val me = friends.me
                if (me != null) {
                    // Advancing is left to the callback passed to saveProfile, not done right
                    // after the call.
                    friends.saveProfile(name.trim(), me.handle, bio.trim()) { model.profileDone() }
                }
            }
            // Disabled while busy, so skipping cannot race a save in progress.
            TextButton(onClick = model::profileDone,
                enabled = !friends.busy,
                modifier = Modifier.height(48.dp)) {
                Text("あとで設定する", color = BeaconTokens.InkMuted, fontSize = 14.sp)
            }
        }
    }) {
        Title("プロフィール")
        AvatarPicker(friends, Modifier.align(Alignment.CenterHorizontally))
        // Display name and bio are capped at 32 and 40 characters
        Field("表示名", name,
            onChange = { name = it.take(32) })
        Field("ひとこと", bio,
            onChange = { bio = it.take(40) })
        ErrorLine(friends.error)
    }
}
