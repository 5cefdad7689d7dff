package app.beacon.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.beacon.LoginModel
import app.beacon.Shared
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

/** The signed-in home: me, update, pending devices, shared text, friends, profile, settings. */
@Composable
fun AppShell(login: LoginModel) {
    val friends = login.friends
    val context = LocalContext.current
    // Id of the profile the user closed (the model's profile can't be cleared from here).
    var closed by remember { mutableStateOf<String?>(null) }
    fun show(id: String) {
        closed = null
        friends.openProfile(id)
    }

    LaunchedEffect(Unit) {
        login.checkSession()
        friends.refresh()
        friends.loadSettings()
        friends.checkUpdate()
        login.loadPending()
    }
    val invite = friends.pendingInvite
    LaunchedEffect(invite) {
        if (invite != null) {
            friends.pendingInvite = null
            friends.openInvite(invite) { show(it) }
        }
    }
    val target = login.open
    LaunchedEffect(target) {
        if (target != null) {
            show(target)
            login.open = null
        }
    }

    Column(
        Modifier.fillMaxSize().background(Beacon.colors.ground).systemBarsPadding()
            .verticalScroll(rememberScrollState()).padding(Space.s4),
        verticalArrangement = Arrangement.spacedBy(Space.s3),
    ) {
        friends.me?.let { me ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
                friends.avatar(me.id, me.avatar)?.let {
                    Image(it, null, Modifier.size(56.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                }
                Column {
                    Title(me.displayName)
                    Muted("@${me.handle}")
                }
            }
        }
        ErrorLine(friends.error)
        ErrorLine(login.error)

        friends.update?.let { u ->
            ShellCard {
                Text("新しいバージョン ${u.name}")
                if (friends.updating) {
                    Muted("インストール中")
                } else {
                    PrimaryButton(BeaconIcons.download, "アップデート") { friends.installUpdate(context) }
                }
                if (friends.updateFailed) ErrorLine("アップデートに失敗しました")
            }
        }

        login.pending.forEach { d ->
            ShellCard {
                Muted("ログインの承認待ち")
                Text(d.name)
                Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    PillButton(BeaconIcons.check, "承認", primary = true) { login.approve(d) }
                    PillButton(BeaconIcons.close, "拒否") { login.reject(d) }
                }
            }
        }

        login.shared?.let { s ->
            ShellCard {
                Text(s.first)
                SecondaryButton(BeaconIcons.close, "閉じる") { login.shared = null }
            }
        }

        friends.profile?.takeIf { it.id != closed }?.let { p ->
            ShellCard {
                Title(p.name)
                Muted("@${p.handle}")
                p.bio?.let { Text(it) }
                SecondaryButton(BeaconIcons.close, "閉じる") { closed = p.id }
            }
        }

        Title("友だち")
        friends.friends.forEach { f ->
            ListRow(
                f.name, 56.dp, onClick = { show(f.id) },
                leading = {},
                trailing = { Muted("@${f.handle}") },
            )
        }

        Title("設定")
        friends.settings?.let { NotifySettings(friends, it) }
        SecondaryButton(BeaconIcons.close, "ログアウト") { login.signOut() }
    }
}

/** The banner from `Shared.banner` (text to target); a tap opens the target and clears it. */
@Composable
fun InAppBanner(onOpen: (String) -> Unit) {
    val banner = Shared.banner ?: return
    Column(
        Modifier.fillMaxWidth().statusBarsPadding().padding(Space.s3)
            .clip(RoundedCornerShape(16.dp)).background(Beacon.colors.surfaceContainer)
            .clickable {
                Shared.banner = null
                onOpen(banner.second)
            }
            .padding(Space.s4),
    ) {
        Text(banner.first)
    }
}

@Composable
private fun ShellCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(Beacon.colors.surfaceContainer).padding(Space.s4),
        verticalArrangement = Arrangement.spacedBy(Space.s2),
        content = content,
    )
}
