package app.beacon.ui

import android.content.ClipData
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.beacon.LoginModel
import app.beacon.ui.theme.Beacon
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.text.Charsets
import kotlinx.coroutines.launch

private val LightInk = Color(0xFF15202B)

@Composable
private fun QrCode(value: String, modifier: Modifier) {
  // A requested size of 0 gives the smallest matrix. It is re-encoded only when value changes.
  val matrix = remember(value) { QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 0, 0) }
  val ink = LightInk
  Canvas(
    modifier = modifier
      .clip(RoundedCornerShape(12.dp))
      .background(Color.White)
      .semantics { contentDescription = "認証アプリ用のQRコード" },
  ) {
    // The margin is counted in modules on each side, and the white background shows through it.
    val margin = 2
    // Float division spreads the width over the modules plus the margin on both sides. For
    // example, 300 px over a 29-module matrix gives 300 / 33 ≈ 9.09 px per module.
    val unit = size.width / (matrix.width + margin * 2)
    for (y in 0 until matrix.height) {
      for (x in 0 until matrix.width) {
        if (matrix[x, y]) {
          // The extra half pixel makes neighbouring squares overlap, so a fractional unit leaves
          // no hairline gaps between modules.
          drawRect(
            color = ink,
            topLeft = Offset((x + margin) * unit, (y + margin) * unit),
            size = Size(unit + 0.5f, unit + 0.5f),
          )
        }
      }
    }
  }
}

@Composable
private fun RecoveryCodes(model: LoginModel) {
  val colors = Beacon.colors
  val clipboard = LocalClipboard.current
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  val codes = model.account.pendingRecoveryCodes
  // The clipboard and the file share this newline-joined text.
  val text = codes.joinToString("\n")
  // This is saveable so the confirmation survives rotation. Next stays disabled until it is
  // checked.
  var saved by rememberSaveable { mutableStateOf(false) }
  val createFile = rememberLauncherForActivityResult(
    ActivityResultContracts.CreateDocument("text/plain")
  ) { uri ->
    // A cancelled picker delivers null; otherwise the codes are written as UTF-8 text.
    if (uri != null) {
      // When no stream can be opened, nothing is written and no error is shown.
      context.contentResolver.openOutputStream(uri)?.use { stream ->
        stream.write(text.toByteArray(Charsets.UTF_8))
      }
    }
  }
  Page(
    null,
    3,
    4,
    bottom = {
      PrimaryButton(BeaconIcons.next, "次へ", enabled = saved, onClick = { model.recoveryCodesSaved() })
    },
  ) {
    StepHeader(3, "復元コードを保存", "このコードがあれば、認証アプリを失ったときも入れます。テキストファイルは平文で保存されます。", sub = true)
    Spacer(Modifier.height(14.dp))
    Codes(
      codes = codes,
      grid = true,
      modifier = Modifier.border(1.dp, colors.hair, RoundedCornerShape(14.dp)).padding(8.dp),
      plain = true,
    )
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      SecondaryButton(BeaconIcons.copy, "コピー") {
        // setClipEntry suspends, so it runs in the composition's scope.
        scope.launch { clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("Beacon recovery codes", text))) }
      }
      // This is only the suggested name. The user picks the final location and name.
      SecondaryButton(BeaconIcons.download, "ファイル") { createFile.launch("beacon-recovery-codes.txt") }
    }
    Spacer(Modifier.height(14.dp))
    Text(
      "入力されたコードは暗号化され、新しい端末へ引き継がれます。忘れると復旧できません。",
      style = Type.body,
      color = colors.inkSoft,
    )
    Spacer(Modifier.height(20.dp))
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
      // The toggle spans the box and its label, so tapping either one flips the state.
      Row(
        modifier = Modifier
          .semantics { role = Role.Checkbox }
          .toggleable(value = saved, role = Role.Checkbox, onValueChange = { saved = it }),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Box(
          modifier = Modifier
            .size(22.dp)
            .clip(RoundedCornerShape(7.dp))
            .then(if (saved) Modifier.background(colors.primary) else Modifier.border(1.5.dp, colors.hair, RoundedCornerShape(7.dp))),
          contentAlignment = Alignment.Center,
        ) {
          if (saved) {
            // The icon has no description because the row's checkbox role conveys the state.
            Icon(BeaconIcons.check, contentDescription = null, tint = colors.onPrimary, modifier = Modifier.size(14.dp))
          }
        }
        Text("保存しました", style = Type.body.copy(fontWeight = FontWeight.Medium), color = colors.ink, modifier = Modifier.padding(start = 10.dp))
      }
    }
  }
}
