package app.beacon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.beacon.LoginModel
import app.beacon.ui.theme.BeaconColors
import app.beacon.ui.theme.Space

// Content of the new-device recovery-code bottom sheet.
@Composable
private fun NewDeviceSheetContent(
    colors: BeaconColors,
    model: LoginModel,
    code: MutableState<String>,
    showing: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") scope: ColumnScope,
) {
    // navigationBarsPadding adds the system navigation bar inset on top of the bottom padding,
    // keeping the button above the bar.
    Column(
        modifier = Modifier
            .padding(horizontal = Space.s6)
            .padding(bottom = Space.s6)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(Space.s6),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("リカバリーコード", color = colors.ink, style = MaterialTheme.typography.titleLarge)
        // A longer paste is cut to its first 16 characters rather than rejected.
        Field(
            label = "コード",
            value = code.value,
            // Input is capped at 16 characters.
            onChange = { code.value = it.take(16) },
        )
        // Enabled only for 9 to 16 characters, since the field truncates at 16. The sheet is
        // hidden right after recovery is called, without waiting for its result.
        PrimaryButton(
            icon = BeaconIcons.check,
            text = "確認",
            enabled = code.value.length >= 9,
            loading = model.busy,
            onClick = {
                model.recovery(code.value)
                showing.value = false
            },
        )
    }
}
