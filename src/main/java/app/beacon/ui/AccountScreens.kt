/*
 * Compose screens for the account states that block normal use, plus the avatar picker.
 * SuspendedFlow and WaitlistFlow load their data from LoginModel when they enter composition, read
 * what it exposes and send actions back through it. AppealAcceptedScreen only hands exit to its
 * caller. AvatarPicker shows FriendsModel's avatar for the current user and hands a chosen image
 * to FriendsModel as a lazy decode step.
 */
package app.beacon.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import app.beacon.FriendsModel
import app.beacon.LoginModel
import app.beacon.ui.theme.Beacon
import kotlinx.coroutines.delay

/** Suspended account: the reason, an appeal form (or its receipt), sign out. */
@Composable
fun SuspendedFlow(model: LoginModel) {
    // Keyed on Unit, so the suspension loads once each time the screen enters composition.
    LaunchedEffect(Unit) { model.loadSuspension() }
    // Held with remember, not rememberSaveable, so a draft is lost when the activity is recreated.
    var text by remember { mutableStateOf("") }
    Page(onBack = null) {
        Title("アカウントが停止されています")
        model.suspension?.reason?.let { Text(it) }
        // The form shows while no appeal is recorded, and also before the suspension has loaded.
        if (model.suspension?.appeal == null) {
            Field("異議申し立て", text, { text = it })
            // Sending is disabled for blank text and shows busy while the model works.
            PrimaryButton(BeaconIcons.next, "送信", enabled = text.isNotBlank(), busy = model.busy) {
                model.appeal(text)
            }
        } else {
            Text("異議申し立てを受け付けました")
        }
        SecondaryButton(BeaconIcons.close, "ログアウト") { model.signOut() }
        ErrorLine(model.error)
    }
}

/** Waitlisted: polls every 5 s and leaves for Welcome once admitted. */
@Composable
fun WaitlistFlow(model: LoginModel) {
    // The loop ends on admission or when the screen leaves composition, which cancels the effect
    // along with its delay.
    LaunchedEffect(Unit) {
        while (true) {
            // join() waits for the load to finish, so the check below reads the fresh waitlist.
            model.loadWaitlist().join()
            if (model.waitlist?.admitted == true) {
                // Moves the model's entry to WELCOME before calling waitlistDone.
                model.entry = LoginModel.Entry.WELCOME
                model.waitlistDone()
                break
            }
            // Waits 5000 ms between polls.
            delay(5000)
        }
    }
    Page(onBack = null) {
        Title("順番待ち")
        model.waitlist?.let { Text("あなたは ${it.position} 番目です") }
        SecondaryButton(BeaconIcons.close, "ログアウト") { model.signOut() }
    }
}

/** Shown once after an accepted appeal. */
@Composable
fun AppealAcceptedScreen(onExit: () -> Unit) {
    Page(onBack = null) {
        Title("アカウントが復旧しました")
        Text("異議申し立てが認められ、また使えるようになりました。")
        PrimaryButton(BeaconIcons.next, "はじめる", onClick = onExit)
    }
}

/** My avatar in a circle, with a picker that uploads the chosen image. */
@Composable
fun AvatarPicker(friends: FriendsModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // GetContent returns a null uri when the user cancels, and then nothing is uploaded.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The lambda is handed over unrun, so decoding happens when uploadAvatar invokes it. A
            // stream that cannot open, or an image that cannot decode, yields null.
            friends.uploadAvatar {
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }
        }
    }
    // Null until me has loaded, or when avatar() has no image, and then the placeholder icon
    // shows.
    val image = friends.me?.let { friends.avatar(it.id, it.avatar) }
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // A 96 dp circle; ContentScale.Crop fills it without distortion.
        Box(
            Modifier.size(96.dp).clip(CircleShape).background(Beacon.colors.surfaceContainer),
            contentAlignment = Alignment.Center,
        ) {
            if (image != null) {
                Image(image, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(BeaconIcons.person, null, tint = Beacon.colors.inkMuted)
            }
        }
        TextButton(onClick = { pick.launch("image/*") }) { Text("画像を選ぶ") }
    }
}
