/*
 * Renders one switch per notification type, each sending m.patchSettings a SettingsPatch that
 * names only that row's flag, followed by a quiet-hours section. Quiet hours are two minute-of-day
 * values in s.quietStart and s.quietEnd, written through m.setQuiet. The section reads as on only
 * when both values are present. A local editing state picks which bound MinuteDialog edits. A pick
 * is sent together with the other bound unchanged.
 */
package app.beacon.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.beacon.FriendsModel
import app.beacon.core.api.models.Settings
import app.beacon.core.api.models.SettingsPatch
import app.beacon.ui.theme.Space

/** 受信通知を種別ごとに切り替える。 */
@Composable
fun NotifySettings(m: FriendsModel, s: Settings) {
    // remember(m) keeps each callback the same object across recompositions until the model
    // instance changes.
    SwitchRow(
        BeaconIcons.beacon, "集まり", s.notifyGathering,
        remember(m) { { on: Boolean -> m.patchSettings(SettingsPatch(notifyGathering = on)) } },
    )
    SwitchRow(
        BeaconIcons.car, "乗ってく？", s.notifyOfferRide,
        remember(m) { { on: Boolean -> m.patchSettings(SettingsPatch(notifyOfferRide = on)) } },
    )
    SwitchRow(
        BeaconIcons.people, "参加と承認", s.notifyActivity,
        remember(m) { { on: Boolean -> m.patchSettings(SettingsPatch(notifyActivity = on)) } },
    )
    SwitchRow(
        BeaconIcons.chat, "チャット", s.notifyChat,
        remember(m) { { on: Boolean -> m.patchSettings(SettingsPatch(notifyChat = on)) } },
    )
    SwitchRow(
        BeaconIcons.where, "今どこ？", s.notifyWhere,
        remember(m) { { on: Boolean -> m.patchSettings(SettingsPatch(notifyWhere = on)) } },
    )
    SwitchRow(
        BeaconIcons.star, "公式", s.notifyOfficial,
        remember(m) { { on: Boolean -> m.patchSettings(SettingsPatch(notifyOfficial = on)) } },
    )
    Divider(Modifier.padding(vertical = Space.s2, horizontal = Space.s4))
    QuietHours(m = m, s = s)
}

/**
 * Minutes since midnight: 23 * 60 = 1380, 7 * 60 = 420, and a day is 1440.
 */
private const val DEFAULT_START = 23 * 60        // 23:00
private const val DEFAULT_END = 7 * 60           // 07:00
private const val DAY_MIN = 24 * 60

/**
 * おやすみ時間。開始・終了を 0 時からの分数で持ち、オンにすると既定の時刻を設定する。
 */
@Composable
private fun QuietHours(m: FriendsModel, s: Settings) {
    val start = s.quietStart
    val end = s.quietEnd
    // A single null bound counts as off, so the start and end rows are hidden.
    val on = start != null && end != null
    var editing by remember { mutableStateOf<Boolean?>(null) } // null=閉 / true=開始 / false=終了

    // Turning the switch on always writes the 23:00–07:00 defaults, and turning it off clears both
    // bounds together.
    SwitchRow(
        BeaconIcons.sleep, "おやすみ時間", on,
        remember(m) { { v: Boolean ->
            if (v) m.setQuiet(DEFAULT_START, DEFAULT_END) else m.setQuiet(null, null)
        } },
    )
    // The start!! and end!! below rely on this branch running only when both bounds are non-null.
    if (on) {
        ListRow(
            "開始", 64.dp, onClick = remember { { editing = true } },
            leading = {},
            trailing = { Muted(minuteText(start!!)) },
        )
        ListRow(
            "終了", 64.dp, onClick = remember { { editing = false } },
            leading = {},
            trailing = { Muted(minuteText(end!!)) },
        )
    }
    // Both dismissing and picking reset editing to null, which closes the dialog. A missing bound
    // falls back to its default as the initial time.
    editing?.let { isStart ->
        MinuteDialog(
            initial = if (isStart) (start ?: DEFAULT_START) else (end ?: DEFAULT_END),
            onDismiss = { editing = null },
            onPick = { picked ->
                if (isStart) m.setQuiet(picked, end) else m.setQuiet(start, picked)
                editing = null
            },
        )
    }
}

/**
 * The hour is not zero-padded: 1380 gives "23:00" and 425 gives "7:05".
 */
private fun minuteText(v: Int): String {
    val h = v / 60
    val min = v % 60
    return "%d:%02d".format(h, min)
}

/** 時：分を選ぶダイアログ（Material3 TimePicker、24時間表示）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MinuteDialog(initial: Int, onDismiss: () -> Unit, onPick: (Int) -> Unit) {
    // The minute value is split back into hour and minute, so 1380 opens at 23:00.
    val state = rememberTimePickerState(
        initialHour = initial / 60,
        initialMinute = initial % 60,
        is24Hour = true,
    )
    // On confirm, hour * 60 + minute is reduced modulo 1440, which keeps the result in 0..1439;
    // 23:59 gives 1439.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onPick((state.hour * 60 + state.minute) % DAY_MIN) }) { Text("決定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("やめる") } },
        text = { TimePicker(state = state) },
    )
}
