package app.beacon.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Every icon the screens use, in one place. */
object BeaconIcons {
    val key = shape("key", "M7 7a5 5 0 1 0 4.58 7H15v3h3v-3h3v-4H11.58A5 5 0 0 0 7 7z")
    val login = Icons.AutoMirrored.Filled.ExitToApp
    val passkey = Icons.Filled.AccountCircle
    val next = Icons.AutoMirrored.Filled.ArrowForward
    val copy = shape("copy", "M8 2h12v14H8z M4 6h2v14h12v2H4z")
    val download = shape("download", "M11 3h2v9.17l3.59-3.58L18 10l-6 6-6-6 1.41-1.41L11 12.17z M5 18h14v2H5z")
    val check = Icons.Filled.Check
    val lock = Icons.Filled.Lock
    val phone = Icons.Filled.Phone
    val info = Icons.Filled.Info
    val shield = shape("shield", "M12 2l8 3v6c0 5-3.4 9.7-8 11-4.6-1.3-8-6-8-11V5z")
    val beacon = shape("beacon", "M12 4a8 8 0 1 1 0 16a8 8 0 1 1 0-16z")
    val car = shape("car", "M5 11l1.5-4.5C6.8 5.6 7.6 5 8.5 5h7c.9 0 1.7.6 2 1.5L19 11h1v6h-2v2h-3v-2H9v2H6v-2H4v-6z")
    val people = Icons.Filled.Face
    val chat = shape("chat", "M4 4h16v12H8l-4 4z")
    val where = Icons.Filled.LocationOn
    val star = Icons.Filled.Star
    val sleep = shape("sleep", "M12 3a9 9 0 1 0 9 9c-1 1.4-2.6 2.3-4.4 2.3-3 0-5.4-2.4-5.4-5.4 0-1.8.9-3.4 2.3-4.4-.5-.1-1-.1-1.5-.1z")
    val back = Icons.AutoMirrored.Filled.ArrowBack
    val close = Icons.Filled.Close
    val person = Icons.Filled.Person
}

// Placeholder for an icon material-icons-core lacks: one solid path on a 24x24 grid.
private fun shape(name: String, path: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(addPathNodes(path), fill = SolidColor(Color.Black))
        .build()
