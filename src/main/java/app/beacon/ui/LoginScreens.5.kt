package app.beacon.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beacon.LoginModel
import app.beacon.ui.theme.Beacon
import kotlinx.coroutines.delay

/** IDを作る。ID・表示名・(必要なら)パスワードを入力 → 可用性を debounce チェック → 作成。 */
@Composable
private fun IdCreate(model: LoginModel) {
    // 招待リンク(token)から来たか。
    val isInvite = model.signupToken != null
    var id by rememberSaveable { mutableStateOf("") }
    var displayName by rememberSaveable { mutableStateOf("") }
    // 作成方式。0=パスキー それ以外=パスワード
    var method by rememberSaveable { mutableStateOf(0) }
    var password by rememberSaveable { mutableStateOf("") }
    // ID可用性。null=未確認。
    var available by remember { mutableStateOf<Boolean?>(null) }
    // All checks use the trimmed, lowercased form, so " Abc_1 " is accepted and looked up as
    // "abc_1".
    val normalized = id.trim().lowercase()
    val formatOk = normalized.matches(Regex("^[a-z0-9_]{3,20}$"))
    // idが変わったら 400ms debounce してから available を取る。
    LaunchedEffect(normalized) {
        // Clear the previous result first so a status for an earlier ID is never shown; with a bad
        // format it stays null and no availability request is made.
        available = null
        if (!formatOk) return@LaunchedEffect
        // A change to normalized cancels this coroutine, so the delay works as a debounce and a
        // result for an outdated ID is never written.
        delay(400); available = model.isAvailable(normalized)
    }
    // trueなら招待確認の代わりに表示名を必須にする。
    val requireName = false
    // ID形式OK・空きあり・招待確認済み(または表示名あり)、パスワード方式なら8文字以上で作成可能。
    val canCreate = formatOk && available == true &&
        (if (requireName) displayName.isNotBlank() else model.inviteCheck?.valid == true) &&
        (isInvite || method == 0 || password.length >= 8)
    val primary = Beacon.colors.primary
    val onPrimary = Beacon.colors.onPrimary
    val context = LocalContext.current
    // 戻るとウェルカム画面へ。
    BackHandler { model.setEntry(LoginModel.Entry.WELCOME) }
    Page(
        onBack = { model.setEntry(LoginModel.Entry.WELCOME) }, step = 1, total = 4, primary,
        footer = {
            if (!isInvite && method == 0) {
                PrimaryButton(BeaconIcons.Passkey, "パスキーを作成", enabled = canCreate, busy = model.busy, primary, onPrimary) {
                    // A blank display name falls back to the normalized ID.
                    model.createWithPasskey(context, normalized, displayName.trim().ifEmpty { normalized })
                }
            } else {
                // Invite sign-ups always reach this button whatever method holds, and the
                // 8-character password rule does not apply to them.
                PrimaryButton(BeaconIcons.Next, "次へ", enabled = canCreate, busy = model.busy, primary, onPrimary) {
                    // 招待経路ではパスワードを渡さない。
                    model.createWithPassword(
                        normalized,
                        displayName.trim().ifEmpty { normalized },
                        if (isInvite) null else password,
                    )
                }
            }
        },
    ) {
        val L = Beacon.colors
        LErrorText(model.error)
        // ID
        LFieldLabel("アカウント ID")
        LInputBox {
            // Only a confirmed "taken" result marks the field; a bad format leaves available null
            // and shows no error.
            LInput(id, { id = it }, "3~20文字で入力", KeyboardType.Ascii, error = available == false)
        }
        Spacer(Modifier.height(5.dp))
        Text("3〜20文字の英小文字・数字・アンダースコア", color = L.hint, fontSize = 12.sp)
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(
                when (available) {
                    true -> L.success;false -> L.error;else -> L.separator
                },
            ))
            Spacer(Modifier.width(5.dp))
            Text(
                when (available) {
                    true -> "使用可能です"
                    false -> "既に使用されています"
                    else -> "※入力すると空き状況が分かります" },
                color = L.hint, fontSize = 12.sp,
            )
        }
        // 表示名（空ならIDを使う）
        Spacer(Modifier.height(18.dp))
        LFieldLabel(if (requireName) "表示名【必須】" else "表示名")
        LInputBox {
            LInput(displayName, { displayName = it }, "表示名", KeyboardType.Text)
        }
        if (!isInvite) {
            Spacer(Modifier.height(18.dp))
            if (method != 0) {
                LFieldLabel("パスワード")
                LInputBox {
                    LInput(password, { password = it }, "8文字以上", KeyboardType.Password)
                }
            }
            // Switching back to passkey keeps the typed password in state, but the passkey path
            // never sends it.
            TextButton(onClick = { method = if (method == 0) 1 else 0 }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text(if (method == 0) "パスワードで作成する" else "パスキーで作成する", color = L.hint, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(18.dp))
    }
}
