package app.beacon.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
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
import app.beacon.LoginModel

/** 二段階認証（認証アプリ）の設定画面 */
@Composable
private fun Totp(model: LoginModel) {
    // rememberSaveable keeps the partly typed code across configuration changes such as rotation.
    var code by rememberSaveable { mutableStateOf("") }
    // 認証アプリの設定情報を読み込む
    LaunchedEffect(Unit) { model.loadTotp() }
    Page(
        null, 2, 4,
        footer = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Confirm stays disabled until the code is exactly six characters long; only the
                // length is checked, not whether the characters are digits.
                PrimaryButton(BeaconIcons.check, "確認", enabled = code.length == 6, busy = model.busy, onClick = { model.verifyTotp(code) })
                // 登録せずに先へ進む
                TextButton(onClick = { model.skipTotp() }, enabled = !model.busy, modifier = Modifier.height(48.dp)) {
                    Text("skip", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
    ) {
        Title("認証アプリ")
        // The code state lives here so the confirm button reads the same value the body edits.
        TotpBody(this, model.totp, code, { code = it }, model.error)
    }
}
