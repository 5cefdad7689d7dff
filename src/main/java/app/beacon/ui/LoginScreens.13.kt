package app.beacon.ui

import android.content.ClipData
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalContext
import app.beacon.LoginModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun recoveryCodeCopyAction(
    scope: CoroutineScope,
    clipboard: Clipboard,
    code: String,
) {
    // Clipboard writes suspend, so the copy runs in the caller's scope and this returns at once.
    scope.launch { copyRecoveryCode(clipboard, code) }
}

@Composable
private fun BeaconIdLogin(model: LoginModel) {
    val context = LocalContext.current
    var id by rememberSaveable { mutableStateOf("") }
    var pw by rememberSaveable { mutableStateOf("") }
    // System back goes to the welcome entry, the same as the page's own back action, so both exits
    // behave alike.
    BackHandler { model.setEntry(LoginModel.Entry.WELCOME) }
    // Login is enabled only when the ID has a non-space character and the password is non-empty;
    // the password is sent untrimmed.
    Page(
        onBack = { model.setEntry(LoginModel.Entry.WELCOME) },
        footer = {
            PrimaryButton(
                icon = BeaconIcons.login,
                text = "ログイン",
                enabled = id.isNotBlank() && pw.isNotEmpty(),
                busy = model.busy,
                // The ID is sent trimmed and lower-cased.
                onClick = { model.loginPassword(id.trim().lowercase(), pw) },
            )
        },
    ) {
        Title("Beacon IDでログイン")
        Field(
            label = "@ID",
            value = id,
            onValueChange = { id = it },
            placeholder = "@",
        )
        Field(
            label = "パスワード",
            value = pw,
            onValueChange = { pw = it },
            masked = true,
        )
        PillButton(
            icon = BeaconIcons.passkey,
            text = "パスキー",
            primary = true,
            modifier = Modifier.fillMaxWidth(),
            onClick = { model.loginPasskey(context) },
        )
        ErrorLine(model.error)
    }
}

private suspend fun copyRecoveryCode(
    clipboard: Clipboard,
    code: String,
) {
    // Replaces whatever the clipboard held with the code as plain text.
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("", code)))
}
