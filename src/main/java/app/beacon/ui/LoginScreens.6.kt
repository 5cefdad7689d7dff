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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.beacon.LoginModel
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

// Content of the ID creation page: title, ID field with availability badge, display name or
// invite field, login method switch with optional password field, and the error line.
@Composable
private fun IdCreateContent(
    registering: Boolean,
    m: LoginModel,
    passkeyOnly: Boolean,
    idInput: MutableState<String>,
    nameInput: MutableState<String>,
    passwordInput: MutableState<String>,
    idAvailable: MutableState<Boolean?>,
    segment: MutableState<Int>,
) {
    Title(if (registering) "アカウントを作成" else "Beacon IDを作成")
    Field(
        label = "@ID",
        value = idInput.value,
        onValueChange = { idInput.value = it },
        prefix = "@",
        trailing = {
            if (idAvailable.value == true) {
                // Only a confirmed true shows the badge. Null and false leave the slot empty.
                Box(
                    Modifier.size(24.dp).clip(CircleShape).background(Beacon.colors.freeFill),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        BeaconIcons.check, "使えます", Modifier.size(16.dp),
                        tint = Beacon.colors.onFreeFill,
                    )
                }
            }
        },
    )
    if (registering) {
        // Typed input beyond 32 characters is dropped.
        Field(
            label = "表示名",
            value = nameInput.value,
            onValueChange = { nameInput.value = it.take(32) },
        )
    }
    if (!registering) InviteField(m)
    if (!passkeyOnly) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            Text("ログイン方法", style = MaterialTheme.typography.labelMedium, color = Beacon.colors.inkMuted)
            Segmented(
                options = listOf(BeaconIcons.passkey to "パスキー", BeaconIcons.lock to "パスワード"),
                selected = segment.value,
                onSelect = { segment.value = it },
            )
        }
        // Index 1 means the password option only because of the order of the options list above.
        // Reordering that list changes which choice shows this field.
        if (segment.value == 1) {
            Field("パスワード", passwordInput.value, { passwordInput.value = it }, isPassword = true)
        }
    }
    // A model error takes precedence. The taken-ID message shows only when availability is known
    // to be false, so an unchecked ID (null) shows nothing.
    ErrorLine(m.error ?: if (idAvailable.value == false) "このIDは使われている" else null)
}
