package app.beacon.ui

import android.content.ClipData
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beacon.ui.theme.BeaconColors
import app.beacon.ui.theme.Space
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * リカバリーコードの一覧、コピー／保存ボタン、保存済みスイッチを表示する。
 */
@Composable
private fun ColumnScope.RecoveryCodesContent(
    colors: BeaconColors,
    recoveryCodes: List<String>,
    scope: CoroutineScope,
    clipboard: Clipboard,
    copyText: String,
    launcher: ManagedActivityResultLauncher<String, *>,
    saved: MutableState<Boolean>,
) {
    Title("リカバリーコード")
    // Announces only the count, such as "リカバリーコード 10個". An empty list draws an empty box that
    // announces 0.
    Column(
        verticalArrangement = Arrangement.spacedBy(Space.s2),
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(colors.surfaceContainer)
            .padding(Space.s3)
            .semantics { contentDescription = "リカバリーコード ${recoveryCodes.size}個" },
    ) {
        // 1 行に 2 件ずつ並べる
        recoveryCodes.chunked(2).forEach { rowCodes ->
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                // With an odd count the last row holds one code, and weight(1f) stretches it to
                // the full row width. For example, 5 codes give rows of 2, 2 and 1.
                rowCodes.forEach { code ->
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(colors.surface),
                    ) {
                        Text(
                            text = code,
                            color = colors.ink,
                            letterSpacing = 1.sp,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
            }
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(40.dp),
        modifier = Modifier.align(Alignment.CenterHorizontally),
    ) {
        ActionButton(BeaconIcons.Copy, "コピー") {
            // setClipEntry is a suspend function, so it is launched in the caller's scope.
            scope.launch {
                // The "recovery codes" label only describes the clip. What gets pasted is
                // copyText, which the caller passes in and is not built from recoveryCodes here.
                clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("recovery codes", copyText)))
            }
        }
        ActionButton(BeaconIcons.Save, "保存") {
            // The file name is the launcher's input. The result is handled wherever the launcher
            // was registered.
            launcher.launch("beacon-recovery.txt")
        }
    }
    ErrorLine("認証アプリとこのコードを両方なくすと、アカウントを戻せません")
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
    ) {
        Text(
            text = "保存済み",
            color = colors.ink,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
        )
        // The switch changes only when the user toggles it. Copying or saving never sets it.
        Switch(
            checked = saved.value,
            onCheckedChange = { saved.value = it },
            thumbContent = if (saved.value) {
                {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(SwitchDefaults.IconSize),
                    )
                }
            } else {
                null
            },
            colors = SwitchDefaults.colors(
                checkedTrackColor = colors.primary
            ),
        )
    }
}
