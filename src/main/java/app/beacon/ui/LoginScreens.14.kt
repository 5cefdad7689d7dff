package app.beacon.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.beacon.LoginModel
import app.beacon.core.Account
import app.beacon.ui.theme.Beacon

// Sign-in on a new device: verifies a six-digit code, or waits for approval.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NewDevice(model: LoginModel) {
    val colors = Beacon.colors
    // rememberSaveable keeps the typed code across configuration changes, while the sheet flag
    // below resets to closed.
    val code = rememberSaveable { mutableStateOf("") }
    val showSheet = remember { mutableStateOf(false) }
    // Key for the approval effect. When this turns false, the running waitForApproval call is
    // cancelled, because LaunchedEffect restarts on key change.
    val awaiting = model.state == Account.State.AWAITING_APPROVAL

    // While awaiting approval, wait for it to be granted.
    LaunchedEffect(awaiting) { if (awaiting) model.waitForApproval() }

    // System back signs out.
    BackHandler { model.signOut() }

    // The toolbar back and the system back both sign out, so leaving this screen always ends the
    // pending sign-in.
    Page(onBack = { model.signOut() }, footer = {
        if (!awaiting) {
            // Enabled only at exactly six characters, and hidden while awaiting so no code is
            // submitted during the approval wait.
            PrimaryButton(BeaconIcons.check, "確認", enabled = code.value.length == 6, busy = model.busy) {
                model.verifyTotp(code.value)
            }
        }
    }) {
        LabeledCard(BeaconIcons.key, "認証コード") {
            AlignedField(BeaconIcons.key, "18 桁の復旧番号", leadingBreakAfter = 18) {
                app.beacon.ui.recovery.RecoveryNumberField(
                    value = code.value,
                    onValueChange = { code.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    borderless = true,
                )
            }
        }
        FootnoteLine(BeaconIcons.info, "アカウントを閲覧できる端末で追加の確認が必要です。コードは端末の「設定 → セキュリティ」に表示されます。")
        if (awaiting) {
            Spacer(Modifier.height(16.dp))
            BeaconCard(border = colors.hairline, background = toneBackground(colors.terminal)) {
                Text("承認待機中", color = colors.terminal,
                    fontSize = BeaconType.sm, fontWeight = FontWeight.Bold)
                Text("閲覧端末でこの端末を承認すると、復旧番号を保存する有効期限 5 分の新しい復旧番号が発行されます。",
                    color = colors.bodyOnKeepsake, fontSize = BeaconType.sm,
                    lineHeight = BeaconType.sm * 1.6f)
            }
        }
    }

    if (showSheet.value) {
        // Plain remember inside this branch drops the typed value when the sheet closes, so each
        // opening starts with an empty field.
        var sheetCode by remember { mutableStateOf("") }
        // Any dismissal only hides the sheet and leaves the sign-in state as it is.
        ModalBottomSheet(onDismissRequest = { showSheet.value = false }, containerColor = colors.surface) {
            Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp).navigationBarsPadding()) {
                IconCircle(BeaconIcons.shield)
                Spacer(Modifier.height(10.dp))
                Text("バックアップコード", color = colors.body,
                    fontSize = BeaconType.m, fontWeight = FontWeight.Bold)
                Text("信頼できる端末がない場合の最後の手段です。使用して承認されたユーザーは直ちに無効になります。",
                    color = colors.muted, fontSize = BeaconType.sm,
                    lineHeight = BeaconType.sm * 1.6f, modifier = Modifier.padding(top = 4.dp))
                Spacer(Modifier.height(12.dp))
                // Non-digits, including pasted spaces or dashes, are dropped. Length is not capped
                // here.
                OutlineField(value = sheetCode, onValueChange = { sheetCode = it.filter(Char::isDigit) },
                    placeholder = "8 桁の復旧コード", keyboardType = KeyboardType.NumberPassword,
                    mono = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}
