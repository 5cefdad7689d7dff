package app.beacon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.beacon.LoginModel
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space
import kotlinx.coroutines.delay

@Composable
private fun InviteField(model: LoginModel) {
    // 大文字にして、英数字以外を取り除いてから数える。
    val code = model.invite.uppercase().filter { it.isLetterOrDigit() }
    // Keyed on the filtered code, so changing case or adding a separator does not restart the
    // check.
    LaunchedEffect(code) {
        if (code.length != 8) {
            // Any length other than 8 resets the check at once, with no delay.
            model.checkInvite("")
            return@LaunchedEffect
        }
        // 打ち切りの最中を叩き続けない。止めれば走っていたものは消える。
        delay(300)
        model.checkInvite(code)
    }
    // 8 桁そろっていないときは結果を出さない。
    val check = model.inviteCheck?.takeIf { code.length == 8 }
    Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
        // Raw input is capped at 9 characters, so one separator fits alongside 8 letters or
        // digits; "ABCD-EFGH" is 9 raw characters and 8 after filtering.
        Field("招待コード", model.invite, { model.invite = it.take(9) }) {
            if (check?.valid == true) {
                Box(
                    modifier = Modifier.size(24.dp).clip(CircleShape).background(Beacon.colors.freeFill),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(BeaconIcons.check, contentDescription = "使えます", modifier = Modifier.size(16.dp),
                        tint = Beacon.colors.onFreeFill)
                }
            }
        }
        when {
            check == null -> Unit
            !check.valid -> Text("この招待コードは使えません", color = Beacon.colors.danger,
                style = MaterialTheme.typography.bodySmall)
            else -> check.inviter?.let {
                Text("${it}さんからの招待", color = Beacon.colors.inkMuted,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
