package app.beacon.ui.recovery

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beacon.ui.theme.Beacon

/** Number entry (authenticator code or recovery number); keeps digits only. */
@Composable
fun RecoveryNumberField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    borderless: Boolean = false,
) {
    val c = Beacon.colors
    val frame = if (borderless) Modifier else {
        Modifier.border(1.dp, c.outline, RoundedCornerShape(12.dp)).padding(horizontal = 14.dp, vertical = 12.dp)
    }
    val style = MaterialTheme.typography.titleLarge.copy(fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
    BasicTextField(
        value = value,
        onValueChange = { v -> onValueChange(v.filter { it in '0'..'9' }) },
        modifier = modifier.then(frame),
        textStyle = style.copy(color = c.ink),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        cursorBrush = SolidColor(c.primary),
        decorationBox = { inner ->
            Box {
                if (value.isEmpty()) Text("6桁のコード", style = style, color = c.hint)
                inner()
            }
        },
    )
}
