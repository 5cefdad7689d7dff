package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.beacon.LoginModel
import app.beacon.ui.theme.BeaconColors
import app.beacon.ui.theme.Space

// Content of the new-device screen: its steps and controls inside the page column.
@Composable
fun ColumnScope.NewDeviceContent(
    model: LoginModel, googleCapable: Boolean, otpInput: MutableState<String>,
    colors: BeaconColors, confirmed: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s4)) {
        Box(
            modifier = Modifier.size(56.dp).clip(CircleShape)
                .background(colors.primaryContainer),
            contentAlignment = Alignment.Center,
        ) { Icon(BeaconIcons.phone, null, tint = colors.onPrimaryContainer) }
        Title("新しい端末")
    }

    // A null loginLabel falls back to a pair with a null handle, so step 1 then has no subtitle.
    val (name, handle) = model.loginLabel ?: ("ログイン" to null)
    // Step 1 is always marked done; a name starting with "@" gets a suffix, and any other name
    // shows as is.
    StepRow(
        done = true, 1, title = if (name.startsWith("@")) "$name でログイン" else name,
        subtitle = handle,
    )

    // Without googleCapable, step 2 is the pending code entry; otherwise step 2 shows as done and
    // step 3 waits for approval.
    if (!googleCapable) {
        StepRow(done = false, 2, title = "認証アプリ")
        val otp = otpInput.value
        CodeInput(otp, onValueChange = { otpInput.value = it })
        // This only ever sets confirmed to true; nothing here resets it.
        PillButton(
            BeaconIcons.key, "リカバリーコード", Modifier.fillMaxWidth(),
            onClick = { confirmed.value = true },
        )
    } else {
        val otp = otpInput.value
        // Grouping applies only to exactly six characters, e.g. "123456" becomes "123 456"; any
        // other length gives null, so step 2 shows no subtitle.
        val grouped = otp.takeIf { it.length == 6 }?.chunked(3)?.joinToString(" ")
        StepRow(done = true, 2, title = "認証アプリ", subtitle = grouped)
        Column(verticalArrangement = Arrangement.spacedBy(Space.s4),
            horizontalAlignment = Alignment.Start) {
            StepRow(done = false, 3, title = "今の端末で承認")
            // Waiting for the existing device to approve
            val bar = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(colors.surfaceContainer)
                .padding(20.dp)
            Row(bar, horizontalArrangement = Arrangement.spacedBy(Space.s4),
                verticalAlignment = Alignment.CenterVertically,) {
                Box(Modifier.size(56.dp), Alignment.Center) {
                    // With no progress value this spins indefinitely; the icon declared after it
                    // draws on top.
                    CircularProgressIndicator(
                        Modifier.fillMaxSize(), colors.primary, trackColor = colors.outline,
                        strokeWidth = 3.dp,
                    )
                    Icon(BeaconIcons.phone, null, tint = colors.ink)
                }
                Text("前の端末に届いた通知から承認してください", style = MaterialTheme.typography.bodyLarge, color = colors.ink)
            }
            PillButton(
                BeaconIcons.key, "リカバリーコード", Modifier.fillMaxWidth(),
                onClick = { confirmed.value = true },
            )
        }
    }

    // Shown after either branch, so errors appear in both flows.
    ErrorLine(model.error)
}
