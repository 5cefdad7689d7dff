/*
 * Jetpack Compose screens that take a user from the signed-out welcome page through account
 * creation or login, authenticator setup, recovery-code saving, new-device approval and profile
 * setup. LoginFlow picks one screen from the account state in a LoginModel and, while signed out,
 * from its entry field. The screens read that shared model and move the flow on only by writing
 * model.entry or calling its methods, such as create, login, verify, skip, recovery or sign-out.
 * Field input lives in remembered composable state. Server checks such as ID availability and
 * invite validity run in LaunchedEffect blocks keyed on the normalised input, so a newer keystroke
 * cancels the pending check.
 */
package app.beacon.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beacon.LoginModel
import app.beacon.core.Account
import app.beacon.core.api.models.Provider
import app.beacon.core.api.models.TotpSetup
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.BeaconColors
import app.beacon.ui.theme.BeaconTheme
import app.beacon.ui.recovery.RecoveryNumberField
import app.beacon.ui.theme.Space
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Number of letters and digits an invite code must have after normalisation. InviteField only
 * calls the model's check, and only shows a result, at exactly this length.
 */
private const val INVITE_LENGTH = 8
/**
 * Length in milliseconds of one full ring cycle in BeaconCover. The three rings are offset by a
 * third of a cycle each, so a new ring leaves the dot every 1200 ms.
 */
private const val RING_MS = 3600

/**
 * Colour of the dark QR modules, drawn on the white background in QrCode.
 */
private val LightInk = Color(0xFF15202B)

/**
 * model.state decides first, and model.entry matters only while signed out. The branch is
 * evaluated again on every recomposition, so a screen moves the user on by writing model.entry or
 * by calling a model method that changes the state.
 */
@Composable
fun LoginFlow(m: LoginModel, home: @Composable () -> Unit) {
    when (m.state) {
        Account.State.SIGNED_OUT -> when (m.entry) {
            LoginModel.Entry.WELCOME -> Welcome(m)
            LoginModel.Entry.CREATE -> IdCreate(m)
            LoginModel.Entry.LOGIN -> BeaconIdLogin(m)
        }
        // Keeps the creation form up while model.totp is still null and the user came from the
        // create entry. Any other combination shows the authenticator screen, which shows a
        // spinner until the setup data arrives.
        Account.State.TOTP_SETUP ->
            if (m.totp == null && m.entry == LoginModel.Entry.CREATE) IdCreate(m) else Totp(m)
        Account.State.RECOVERY_CODES -> RecoveryCodes(m)
        // Both code entry and waiting for approval use the NewDevice screen, which switches its
        // footer and status card on the state.
        Account.State.TOTP, Account.State.AWAITING_APPROVAL -> NewDevice(m)
        Account.State.SUSPENDED -> SuspendedFlow(m)
        Account.State.WAITLISTED -> WaitlistFlow(m)
        // READY checks three things in order: a pending restored flag comes first, then a missing
        // profile, and only then the home content passed in by the caller.
        Account.State.READY -> if (m.restored) {
            // One-shot: the restored flag is cleared when the screen is left.
            val exit = remember(m) { { m.restored = false } }
            AppealAcceptedScreen(exit)
        } else if (m.needsProfile) ProfileSetup(m) else home()
    }
}

/**
 * Always wraps the welcome content in the dark theme, whatever the system setting is.
 */
@Composable private fun Welcome(model: LoginModel) = BeaconTheme(darkTheme = true) { welcomeContent(model) }

/** Welcome screen: tour, then the create and login entry points. */
@Composable
fun welcomeContent(model: LoginModel) {
    val c = Beacon.colors
    Column(Modifier.fillMaxSize().background(c.ground).systemBarsPadding()) {
        WelcomeTour(Modifier.padding(top = 40.dp))
        // The weighted spacer takes all free height and pushes the action column to the bottom
        // edge, above its 40 dp padding.
        Spacer(Modifier.weight(1f))
        Column(
            Modifier.padding(start = Space.s6, end = Space.s6, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(Space.s3)
        ) {
            ErrorLine(model.error)
            PrimaryButton(
                icon = BeaconIcons.key,
                text = "Beacon IDを作成",
                onClick = { model.entry = LoginModel.Entry.CREATE }
            )
            // Clipping to a circle before clickable keeps the ripple inside the pill shape. The 48
            // dp height gives the text-only action a full touch target.
            Row(
                Modifier.align(Alignment.CenterHorizontally)
                    .height(48.dp)
                    .clip(CircleShape)
                    .clickable { model.entry = LoginModel.Entry.LOGIN }
                    .padding(horizontal = Space.s4),
                horizontalArrangement = Arrangement.spacedBy(Space.s2),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(BeaconIcons.login, null, tint = c.primary)
                Text(
                    "Beacon IDでログイン", style = MaterialTheme.typography.titleMedium,
                    color = c.primary
                )
            }
        }
    }
}

/** Starts the OAuth flow for the given provider. */
private fun startOAuthLogin(model: LoginModel, context: Context, provider: Provider) {
    model.startOAuth(context, provider)
}

// Welcome screen of the creator app: the cover, the "Beacon" / "Creator" titles, the
// error line, and the actions to create an account or log into an existing one.
@Composable
private fun CreatorWelcome(model: LoginModel) {
    val colors = Beacon.colors
    Box(Modifier.fillMaxSize().background(colors.ground).systemBarsPadding()) {
        // Cover numbers: the cover is 390 dp tall, the origin dot sits 250 dp from its top, rings
        // reach up to 130 dp, and the beam is 80 dp wide with an 8 dp dot. The largest ring
        // therefore reaches 250 + 130 = 380 dp, just inside the cover.
        BeaconCover(colors.official, Modifier.fillMaxWidth().height(390.dp), 250.dp, 130.dp, 80.dp, 8.dp)
        // Titles start 320 dp down the Box. That is below the 250 dp origin dot but still over the
        // lower half of the ring area, so they are drawn on top of the animation.
        Column(Modifier.align(Alignment.TopCenter).padding(top = 320.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(Space.s1)) {
            Text("Beacon", color = colors.ink, fontSize = 56.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, lineHeight = 60.sp)
            Text("Creator", color = colors.official, style = MaterialTheme.typography.titleLarge, letterSpacing = 4.sp)
        }
        Column(Modifier.align(Alignment.BottomCenter).padding(start = Space.s6, end = Space.s6, bottom = 40.dp), verticalArrangement = Arrangement.spacedBy(Space.s3)) {
            ErrorLine(model.error)
            // Passes the official colour pair in place of the button's default primary colours.
            PrimaryButton(BeaconIcons.key, "アカウントを作成", fill = colors.official, ink = colors.onOfficial) { model.entry = LoginModel.Entry.CREATE }
            // Secondary action: a plain icon-and-text row leading to the login entry.
            Row(
                Modifier.align(Alignment.CenterHorizontally).height(48.dp).clip(CircleShape).clickable { model.entry = LoginModel.Entry.LOGIN }.padding(horizontal = Space.s4),
                horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(BeaconIcons.login, null, tint = colors.official)
                Text("ログイン", color = colors.official, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/** Authentication screens in the brand language: an animated beam
 *  descending into an origin dot, with signal rings emanating from it. */

/** Brand illustration: signal rings pulsing out of an origin dot at [root],
 *  with a beam fading down into it. Rings stay still when reduced motion is on. */
@Composable
fun BeaconCover(
    color: Color,
    modifier: Modifier,
    root: Dp,
    radius: Dp,
    beam: Dp,
    dot: Dp = 7.dp,
) {
    // With reduced motion, the rings are drawn at a fixed phase, but the infinite transition below
    // keeps running.
    val reduced = rememberReducedMotion()
    val transition = rememberInfiniteTransition(label = "rings")
    // t runs linearly from 0 to 1 over RING_MS and then jumps back to 0, so each ring restarts
    // small instead of shrinking back.
    val t by transition.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(RING_MS, easing = LinearEasing)),
        label = "t",
    )
    // Offscreen compositing gives the canvas its own layer. The DstIn mask further down then only
    // cuts pixels drawn in this canvas and leaves whatever is behind it untouched.
    Canvas(
        modifier.graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen),
    ) {
        val cx = size.width / 2f
        // root is the origin dot's distance from the canvas top. Rings, beam bottom and dot all
        // share this y.
        val py = root.toPx()
        // Each ring lags the previous one by a third of a cycle. Example at t = 0.5, index 1:
        // phase = (0.5 + 0.333) % 1 ≈ 0.833, radius factor = 0.2 + 0.8 × 0.833 ≈ 0.867 (about 113
        // dp of 130 dp), alpha = (1 − 0.833) × 0.9 = 0.15. Rings grow from 20 % of the radius
        // while fading out.
        repeat(3) { index ->
            val phase = if (reduced) 1f else (t + index / 3f) % 1f
            // Under reduced motion, phase 1 puts all three rings on the same full-radius circle at
            // a fixed 0.25 alpha, so they overlap as one still ring.
            drawCircle(
                color = color,
                radius = radius.toPx() * (0.2f + 0.8f * phase),
                center = Offset(cx, py),
                alpha = if (reduced) 0.25f else (1f - phase) * 0.9f,
                style = Stroke(2.dp.toPx()),
            )
        }
        // The beam: vertical fade + cylindrical falloff.
        val half = beam.toPx() / 2f
        // The beam rectangle is centred on cx and runs from the canvas top down to the dot centre.
        // With an 80 dp beam it spans cx − 40 dp to cx + 40 dp.
        val rect = Rect(cx - half, 0f, cx + half, py)
        // First pass paints the beam colour: transparent at the top, 40 % alpha at 55 % of the
        // height, full colour at the dot.
        drawRect(
            brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0f to Color.Transparent,
                    0.55f to color.copy(alpha = 0.4f),
                    1f to color,
                ),
                startY = 0f,
                endY = py,
            ),
            topLeft = rect.topLeft,
            size = rect.size,
        )
        // Second pass masks with DstIn. The pixels already there keep only this brush's alpha,
        // which is full between 42 % and 58 % of the width and falls to zero at both edges. Ring
        // segments inside this rectangle were drawn earlier, so they are faded the same way.
        drawRect(
            brush = Brush.horizontalGradient(
                colorStops = arrayOf(
                    0f to Color.Transparent,
                    0.42f to Color.Black,
                    0.58f to Color.Black,
                    1f to Color.Transparent,
                ),
                startX = rect.left,
                endX = rect.right,
            ),
            topLeft = rect.topLeft,
            size = rect.size,
            blendMode = BlendMode.DstIn,
        )
        // The dot is drawn after the mask so DstIn never cuts into it.
        drawCircle(color = color, radius = dot.toPx(), center = Offset(cx, py))
    }
}

/**
 * Pill-shaped sign-in row: a round badge holding letter, then the label. Clipping before clickable
 * keeps the ripple inside the pill.
 */
@Composable
private fun SsoButton(letter: String, label: String, onClick: () -> Unit) {
    val colors = Beacon.colors
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(CircleShape)
            .background(colors.surfaceContainer)
            .border(1.dp, colors.outline, CircleShape)
            .clickable(onClick = onClick)
            .padding(start = Space.s2, end = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(colors.mapRoad),
            contentAlignment = Alignment.Center,
        ) { Text(letter, color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        Text(label, color = colors.ink, style = MaterialTheme.typography.titleMedium)
    }
}

/** IDを作る。ID・表示名・(必要なら)パスワードを入力 → 可用性を debounce チェック → 作成。 */
@Composable
private fun IdCreate(model: LoginModel) {
    // 招待リンク(token)から来たか。
    val isInvite = model.signupToken != null
    // Holds the raw text as typed. The format check, the availability lookup and both create calls
    // use the trimmed, lower-case form below.
    var id by rememberSaveable { mutableStateOf("") }
    var displayName by rememberSaveable { mutableStateOf("") }
    // 作成方式。0=パスキー それ以外=パスワード
    var method by rememberSaveable { mutableStateOf(0) }
    var password by rememberSaveable { mutableStateOf("") }
    // ID可用性。null=未確認。
    var available by remember { mutableStateOf<Boolean?>(null) }
    val normalized = id.trim().lowercase()
    // Example: " Alice_01 " normalises to "alice_01", which matches. "ab" or "a-b" fails, so it is
    // never sent for an availability check.
    val formatOk = normalized.matches(Regex("^[a-z0-9_]{3,20}$"))
    // idが変わったら 400ms debounce してから available を取る。
    LaunchedEffect(normalized) {
        // Clearing first turns the badge neutral while the ID changes. An ID with a bad format
        // leaves the value null, not false, so it is not reported as taken.
        available = null
        if (!formatOk) return@LaunchedEffect
        // The effect is keyed on normalized, so each keystroke cancels the previous coroutine
        // during its delay. Only an ID left unchanged for 400 ms reaches model.isAvailable.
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
    BackHandler { model.entry = LoginModel.Entry.WELCOME }
    // Outside the invite path, method 0 goes to createWithPasskey; every other case goes to
    // createWithPassword, including every invite signup. Example: with a signup token, "alice_01"
    // available and a valid invite check, the button is enabled with an empty password, because
    // isInvite satisfies the last condition of canCreate. A blank display name falls back to the
    // normalised ID.
    Page(
        onBack = { model.entry = LoginModel.Entry.WELCOME }, step = 1, total = 4, primary,
        footer = {
            if (!isInvite && method == 0) {
                PrimaryButton(BeaconIcons.passkey, "パスキーを作成", enabled = canCreate, busy = model.busy, primary, onPrimary) {
                    model.createWithPasskey(context, normalized, displayName.trim().ifEmpty { normalized })
                }
            } else {
                PrimaryButton(BeaconIcons.next, "次へ", enabled = canCreate, busy = model.busy, primary, onPrimary) {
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
        val colors = Beacon.colors
        LErrorText(model.error)
        // ID
        LFieldLabel("アカウント ID")
        LInputBox {
            // The field shows its error look only when the server reported the ID as taken, not
            // when the format check fails.
            LInput(id, { id = it }, "3~20文字で入力", KeyboardType.Ascii, error = available == false)
        }
        Spacer(Modifier.height(5.dp))
        Text("3〜20文字の英小文字・数字・アンダースコア", color = colors.hint, fontSize = 12.sp)
        // The dot and the text follow the same three-way value. true uses the success colour,
        // false the error colour, and null the separator colour with a prompt to keep typing.
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(
                when (available) {
                    true -> colors.success;false -> colors.error;else -> colors.separator
                },
            ))
            Spacer(Modifier.width(5.dp))
            Text(
                when (available) {
                    true -> "使用可能です"
                    false -> "既に使用されています"
                    else -> "※入力すると空き状況が分かります" },
                color = colors.hint, fontSize = 12.sp,
            )
        }
        // 表示名（空ならIDを使う）
        Spacer(Modifier.height(18.dp))
        LFieldLabel(if (requireName) "表示名【必須】" else "表示名")
        LInputBox {
            LInput(displayName, { displayName = it }, "表示名", KeyboardType.Text)
        }
        // The invite field is shown on both paths. Unless requireName is true, canCreate needs its
        // check to be valid, so an ordinary signup also needs a working invite code.
        InviteField(model)
        // Invite signups get neither the method switch nor a password field; their password
        // argument is passed as null anyway.
        if (!isInvite) {
            Spacer(Modifier.height(18.dp))
            if (method != 0) {
                LFieldLabel("パスワード")
                LInputBox {
                    LInput(password, { password = it }, "8文字以上", KeyboardType.Password)
                }
            }
            // Flips method between 0 and 1 only. Typed password text is kept when switching back
            // to passkey, but the passkey call never uses it.
            TextButton(onClick = { method = if (method == 0) 1 else 0 }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text(if (method == 0) "パスワードで作成する" else "パスキーで作成する", color = colors.hint, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(18.dp))
    }
}

// Content of the ID creation page: title, ID field with availability badge, display name or
// invite field, login method switch with optional password field, and the error line.
@Composable
private fun IdCreateContent(
    registering: Boolean,
    m: LoginModel,
    passkeyOnly: Boolean,
    idInput: MutableState<String>,
    nameInput: MutableState<String>,
    passwordInput: MutableState<String>,
    idAvailable: MutableState<Boolean?>,
    segment: MutableState<Int>,
) {
    Title(if (registering) "アカウントを作成" else "Beacon IDを作成")
    // The availability badge shows only for a confirmed true. A taken ID is reported through the
    // error line at the end instead.
    Field(
        label = "@ID",
        value = idInput.value,
        onValueChange = { idInput.value = it },
        prefix = "@",
        trailing = {
            if (idAvailable.value == true) {
                Box(
                    Modifier.size(24.dp).clip(CircleShape).background(Beacon.colors.freeFill),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        BeaconIcons.check, "使えます", Modifier.size(16.dp),
                        tint = Beacon.colors.onFreeFill,
                    )
                }
            }
        },
    )
    // When registering, the display-name field appears, capped at 32 characters, and the invite
    // field is hidden. Otherwise the invite field takes its place.
    if (registering) {
        Field(
            label = "表示名",
            value = nameInput.value,
            onValueChange = { nameInput.value = it.take(32) },
        )
    }
    if (!registering) InviteField(m)
    // passkeyOnly hides both the method switch and the password field. Segment index 1 is the
    // password option, matching the order of the options list.
    if (!passkeyOnly) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            Text("ログイン方法", style = MaterialTheme.typography.labelMedium, color = Beacon.colors.inkMuted)
            Segmented(
                options = listOf(BeaconIcons.passkey to "パスキー", BeaconIcons.lock to "パスワード"),
                selected = segment.value,
                onSelect = { segment.value = it },
            )
        }
        if (segment.value == 1) {
            Field("パスワード", passwordInput.value, { passwordInput.value = it }, isPassword = true)
        }
    }
    // A model error takes precedence over the local taken-ID message. With neither, null is
    // passed.
    ErrorLine(m.error ?: if (idAvailable.value == false) "このIDは使われている" else null)
}

/**
 * Normalises the invite text, asks the model to check it once it has exactly INVITE_LENGTH
 * characters, and shows the result as a badge plus a line below the field.
 */
@Composable
private fun InviteField(model: LoginModel) {
    // 大文字にして、英数字以外を取り除いてから数える。
    val code = model.invite.uppercase().filter { it.isLetterOrDigit() }
    // The effect is keyed on the normalised code. A code of the wrong length clears the check at
    // once by sending an empty string. A complete code waits 300 ms, and any edit in that time
    // cancels the call. Example: "ab12-cd34" becomes "AB12CD34", which is eight characters, so it
    // is checked.
    LaunchedEffect(code) {
        if (code.length != INVITE_LENGTH) {
            model.checkInvite("")
            return@LaunchedEffect
        }
        // 打ち切りの最中を叩き続けない。止めれば走っていたものは消える。
        delay(300)
        model.checkInvite(code)
    }
    // 8 桁そろっていないときは結果を出さない。
    val check = model.inviteCheck?.takeIf { code.length == INVITE_LENGTH }
    Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
        // Typed text is capped at 9 characters so one separator still fits: "ABCD-1234" is nine as
        // typed and eight after filtering. model.invite keeps the raw text, not the normalised
        // code.
        Field("招待コード", model.invite, { model.invite = it.take(9) }) {
            if (check?.valid == true) {
                Box(
                    modifier = Modifier.size(24.dp).clip(CircleShape).background(Beacon.colors.freeFill),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(BeaconIcons.check, contentDescription = "使えます", modifier = Modifier.size(16.dp),
                        tint = Beacon.colors.onFreeFill)
                }
            }
        }
        when {
            // No result shows nothing; an invalid code shows a warning in the danger colour. A
            // valid code shows the inviter line only when the check names an inviter.
            check == null -> Unit
            !check.valid -> Text("この招待コードは使えません", color = Beacon.colors.danger,
                style = MaterialTheme.typography.bodySmall)
            else -> check.inviter?.let {
                Text("${it}さんからの招待", color = Beacon.colors.inkMuted,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Last of four steps: the user sets a name and a short bio through model.friends, or skips. Both
 * paths end in model.profileDone.
 */
@Composable
private fun ProfileSetup(model: LoginModel) {
    val friends = model.friends
    var name by rememberSaveable { mutableStateOf("") }
    var bio by rememberSaveable { mutableStateOf("") }
    // Refreshes once when the screen enters composition. This is what loads friends.me, which the
    // Next button needs.
    LaunchedEffect(Unit) { friends.refresh() }
    Page(null, 4, 4, footer = {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Enabled only with a non-blank name and a loaded friends.me. The handle is passed
            // unchanged from me, and profileDone runs only in the callback handed to saveProfile.
            PrimaryButton(BeaconIcons.next, "次へ",
                enabled = name.isNotBlank() && friends.me != null,
                busy = friends.busy) {
                val me = friends.me
                if (me != null) {
                    friends.saveProfile(name.trim(), me.handle, bio.trim()) { model.profileDone() }
                }
            }
            // Skip calls profileDone directly. It is disabled while friends is busy, so it cannot
            // be pressed during a save.
            TextButton(onClick = model::profileDone,
                enabled = !friends.busy,
                modifier = Modifier.height(48.dp)) {
                Text("あとで設定する", color = BeaconTokens.InkMuted, fontSize = 14.sp)
            }
        }
    }) {
        Title("プロフィール")
        AvatarPicker(friends, Modifier.align(Alignment.CenterHorizontally))
        // Display name and bio are capped at 32 and 40 characters
        Field("表示名", name,
            onValueChange = { name = it.take(32) })
        Field("ひとこと", bio,
            onValueChange = { bio = it.take(40) })
        ErrorLine(friends.error)
    }
}

/** 二段階認証（認証アプリ）の設定画面 */
@Composable
private fun Totp(model: LoginModel) {
    // The typed code survives recreation, and the setup data is loaded once each time the screen
    // enters composition.
    var code by rememberSaveable { mutableStateOf("") }
    // 認証アプリの設定情報を読み込む
    LaunchedEffect(Unit) { model.loadTotp() }
    Page(
        null, 2, 4,
        footer = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Only the length is checked here: exactly six characters enables the confirm
                // call.
                PrimaryButton(BeaconIcons.check, "確認", enabled = code.length == 6, busy = model.busy, onClick = { model.verifyTotp(code) })
                // 登録せずに先へ進む
                TextButton(onClick = { model.skipTotp() }, enabled = !model.busy, modifier = Modifier.height(48.dp)) {
                    Text("skip", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
    ) {
        Title("認証アプリ")
        // model.totp is passed through as is, so the body shows a spinner until loadTotp fills it.
        TotpBody(model.totp, code, { code = it }, model.error)
    }
}

// Authenticator setup step: a QR code that opens the authenticator app, a copyable secret,
// then the code entry and the error line. Shows a spinner while the setup is still loading.
@Composable
fun ColumnScope.TotpBody(
    t: TotpSetup?,
    code: String,
    onCode: (String) -> Unit,
    error: String?
) {
    val context: Context = LocalContext.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // Until the setup data exists, only the spinner, the code input and the error line are shown.
    if (t == null) {
        CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
    } else {
        val uri = t.uri
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .clip(RoundedCornerShape(24.dp))
                .background(Beacon.colors.surfaceContainer)
                .padding(Space.s4),
        ) {
            QrCode(
                uri,
                Modifier
                    .size(176.dp)
                    .clickable(onClickLabel = "認証アプリで開く") {
                        // Tapping the QR code opens t.uri with ACTION_VIEW. runCatching drops any
                        // exception, such as ActivityNotFoundException when no app handles the
                        // URI, so the tap then does nothing.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(t.uri))) }
                    },
            )
        }
        Row(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .height(40.dp)
                .clip(CircleShape)
                .background(Beacon.colors.surfaceContainer)
                .clickable(onClickLabel = "コピー") {
                    // setClipEntry is a suspend call, hence the launch in the composition's scope.
                    // The raw secret is copied, without the spaces added for display.
                    scope.launch {
                        clipboard.setClipEntry(
                            ClipEntry(
                                ClipData.newPlainText("Beacon 認証シークレット", t.secret),
                            ),
                        )
                    }
                }
                .padding(horizontal = Space.s4),
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                BeaconIcons.copy,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Beacon.colors.ink,
            )
            // Grouping in fours is for display only. For example, a secret ABCDEFGHIJ shows as
            // "ABCD EFGH IJ".
            Text(
                text = t.secret.chunked(4).joinToString(" "),
                style = MaterialTheme.typography.labelLarge,
                color = Beacon.colors.ink,
            )
        }
    }
    CodeInput(code, onCode)
    ErrorLine(error)
}

@Composable
private fun QrCode(value: String, modifier: Modifier) {
  // The matrix is remembered per value, so encoding runs again only when the string changes. The 0
  // × 0 size leaves all scaling to the canvas below.
  val matrix = remember(value) { QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 0, 0) }
  Canvas(
    modifier = modifier
      .clip(RoundedCornerShape(12.dp))
      .background(Color.White)
      .semantics { contentDescription = "認証アプリ用のQRコード" },
  ) {
    val margin = 2
    // Only size.width is used, so the canvas must be square. The matrix plus two margin cells on
    // each side fills that width. Example: a 29-cell matrix on 176 dp gives unit = 176 / 33 ≈ 5.33
    // dp.
    val unit = size.width / (matrix.width + margin * 2)
    for (y in 0 until matrix.height) {
      for (x in 0 until matrix.width) {
        if (matrix[x, y]) {
          // Each dark cell is drawn half a pixel larger than unit, so fractional positions leave
          // no hairline gaps between neighbouring cells.
          drawRect(
            color = LightInk,
            topLeft = Offset((x + margin) * unit, (y + margin) * unit),
            size = Size(unit + 0.5f, unit + 0.5f),
          )
        }
      }
    }
  }
}

/**
 * Step three of four shows the pending recovery codes from model.account and offers copy and file
 * export. Next is enabled only after the user ticks the saved box; ticking does not check that a
 * copy or file was actually made.
 */
@Composable
private fun RecoveryCodes(model: LoginModel) {
  val colors = Beacon.colors
  val clipboard = LocalClipboard.current
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  val codes = model.account.pendingRecoveryCodes
  // Codes joined one per line; the same text goes to both the clipboard and the exported file.
  val text = codes.joinToString("\n")
  var saved by rememberSaveable { mutableStateOf(false) }
  val createFile = rememberLauncherForActivityResult(
    ActivityResultContracts.CreateDocument("text/plain")
  ) { uri ->
    // A cancelled picker delivers null; otherwise the codes are written as UTF-8 text.
    if (uri != null) {
      // If the resolver gives no stream, nothing is written. use closes the stream after the
      // write.
      context.contentResolver.openOutputStream(uri)?.use { stream ->
        stream.write(text.toByteArray(Charsets.UTF_8))
      }
    }
  }
  // The footer's Next is gated only by the local saved flag, which resets to false only when the
  // saveable state is lost.
  Page(
    null,
    3,
    4,
    footer = {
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
        scope.launch { clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("Beacon recovery codes", text))) }
      }
      // Only a suggested file name; the user can change it in the system save dialog.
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
      // The whole row is one checkbox toggle: tapping the box or its label flips saved, and the
      // checkbox role is exposed to accessibility services.
      Row(
        modifier = Modifier
          .semantics { role = Role.Checkbox }
          .toggleable(value = saved, role = Role.Checkbox, onValueChange = { saved = it }),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Unchecked draws an outlined box; checked fills it with primary and shows the tick.
        Box(
          modifier = Modifier
            .size(22.dp)
            .clip(RoundedCornerShape(7.dp))
            .then(if (saved) Modifier.background(colors.primary) else Modifier.border(1.5.dp, colors.hair, RoundedCornerShape(7.dp))),
          contentAlignment = Alignment.Center,
        ) {
          if (saved) {
            Icon(BeaconIcons.check, contentDescription = null, tint = colors.onPrimary, modifier = Modifier.size(14.dp))
          }
        }
        Text("保存しました", style = Type.body.copy(fontWeight = FontWeight.Medium), color = colors.ink, modifier = Modifier.padding(start = 10.dp))
      }
    }
  }
}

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
    // The container announces only the number of codes, for example "リカバリーコード 8個", in place of
    // reading each one.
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
                // Each box has weight 1, so an odd last code sits alone and fills its row. Five
                // codes give rows of 2, 2 and 1.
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
        ActionButton(BeaconIcons.copy, "コピー") {
            scope.launch {
                // Same suspend clipboard write as elsewhere, launched in the caller's scope
                // because the click handler is not a coroutine.
                clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("recovery codes", copyText)))
            }
        }
        ActionButton(BeaconIcons.download, "保存") {
            launcher.launch("beacon-recovery.txt")
        }
    }
    // The fixed warning goes through ErrorLine, so it always takes that line's styling even with
    // no real error.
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
        // The switch writes straight into the caller's MutableState. The thumb shows a check icon
        // only while it is on; otherwise thumbContent is null.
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

/**
 * Starts the suspend clipboard write in the given scope, so a plain click handler can copy a
 * single code.
 */
private fun recoveryCodeCopyAction(
    scope: CoroutineScope,
    clipboard: Clipboard,
    code: String,
) {
    scope.launch { copyRecoveryCode(clipboard, code) }
}

@Composable
private fun BeaconIdLogin(model: LoginModel) {
    val context = LocalContext.current
    var id by rememberSaveable { mutableStateOf("") }
    var pw by rememberSaveable { mutableStateOf("") }
    BackHandler { model.entry = LoginModel.Entry.WELCOME }
    // Enabled when the ID is non-blank and the password non-empty. The password is sent exactly as
    // typed, spaces included, and the back action returns to the welcome entry.
    Page(
        onBack = { model.entry = LoginModel.Entry.WELCOME },
        footer = {
            PrimaryButton(
                icon = BeaconIcons.login,
                text = "ログイン",
                enabled = id.isNotBlank() && pw.isNotEmpty(),
                busy = model.busy,
                // The ID is sent trimmed and lower-cased.
                onClick = { model.loginPassword(id.trim().lowercase(), pw) },
            )
        },
    ) {
        Title("Beacon IDでログイン")
        Field(
            label = "@ID",
            value = id,
            onValueChange = { id = it },
            placeholder = "@",
        )
        Field(
            label = "パスワード",
            value = pw,
            onValueChange = { pw = it },
            isPassword = true,
        )
        // Passkey login does not depend on the two fields; it is always enabled and only needs the
        // context.
        PillButton(
            icon = BeaconIcons.passkey,
            text = "パスキー",
            primary = true,
            modifier = Modifier.fillMaxWidth(),
            onClick = { model.loginPasskey(context) },
        )
        ErrorLine(model.error)
    }
}

/**
 * Writes one code to the clipboard as a plain-text clip entry. It is a suspend function because
 * Clipboard.setClipEntry is.
 */
private suspend fun copyRecoveryCode(
    clipboard: Clipboard,
    code: String,
) {
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("", code)))
}

// Sign-in on a new device: verifies a six-digit code, or waits for approval.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NewDevice(model: LoginModel) {
    val colors = Beacon.colors
    // The code is saveable and survives recreation. showSheet uses plain remember, so an open
    // sheet is closed after recreation.
    val code = rememberSaveable { mutableStateOf("") }
    val showSheet = remember { mutableStateOf(false) }
    // The effect below is keyed on this flag, so it restarts whenever the state flips. Entering
    // AWAITING_APPROVAL calls waitForApproval; leaving it cancels that coroutine.
    val awaiting = model.state == Account.State.AWAITING_APPROVAL

    // While awaiting approval, wait for it to be granted.
    LaunchedEffect(awaiting) { if (awaiting) model.waitForApproval() }

    // System back signs out.
    BackHandler { model.signOut() }

    // The top back action also signs out. The confirm footer is removed entirely while waiting for
    // approval.
    Page(onBack = { model.signOut() }, footer = {
        if (!awaiting) {
            // Enabled at exactly six characters. The value typed into RecoveryNumberField goes to
            // verifyTotp.
            PrimaryButton(BeaconIcons.check, "確認", enabled = code.value.length == 6, busy = model.busy) {
                model.verifyTotp(code.value)
            }
        }
    }) {
        LabeledCard(BeaconIcons.key, "認証コード") {
            AlignedField(BeaconIcons.key, "18 桁の復旧番号", leadingBreakAfter = 18) {
                RecoveryNumberField(
                    value = code.value,
                    onValueChange = { code.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    borderless = true,
                )
            }
        }
        FootnoteLine(BeaconIcons.info, "アカウントを閲覧できる端末で追加の確認が必要です。コードは端末の「設定 → セキュリティ」に表示されます。")
        PillButton(BeaconIcons.key, "リカバリーコード", Modifier.fillMaxWidth(), onClick = { showSheet.value = true })
        ErrorLine(model.error)
        if (awaiting) {
            Spacer(Modifier.height(16.dp))
            // Shown only in the waiting state, below the error line, using the waiting tone for
            // its border and background.
            BeaconCard(border = colors.hairline, background = toneBackground(colors.waiting)) {
                Text("承認待機中", color = colors.waiting,
                    fontSize = BeaconType.sm, fontWeight = FontWeight.Bold)
                Text("閲覧端末でこの端末を承認すると、復旧番号を保存する有効期限 5 分の新しい復旧番号が発行されます。",
                    color = colors.bodyOnTone, fontSize = BeaconType.sm,
                    lineHeight = BeaconType.sm * 1.6f)
            }
        }
    }

    // The sheet is built only while showSheet is true; dismissing it by swipe or scrim clears the
    // flag.
    if (showSheet.value) {
        // Created inside the if, so the sheet's code field starts empty every time the sheet
        // opens.
        val sheetCodeState = remember { mutableStateOf("") }
        ModalBottomSheet(onDismissRequest = { showSheet.value = false }, containerColor = colors.surface) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                IconCircle(BeaconIcons.shield)
                Spacer(Modifier.height(10.dp))
                Text("バックアップコード", color = colors.body,
                    fontSize = BeaconType.m, fontWeight = FontWeight.Bold)
                Text("信頼できる端末がない場合の最後の手段です。使用して承認されたユーザーは直ちに無効になります。",
                    color = colors.muted, fontSize = BeaconType.sm,
                    lineHeight = BeaconType.sm * 1.6f, modifier = Modifier.padding(top = 4.dp))
                Spacer(Modifier.height(12.dp))
            }
            // The shared showSheet state is passed in, so confirming inside the sheet closes it.
            NewDeviceSheetContent(colors, model, sheetCodeState, showSheet)
        }
    }
}

// Content of the new-device screen: its steps and controls inside the page column.
@Composable
fun ColumnScope.NewDeviceContent(
    model: LoginModel, googleCapable: Boolean, otpInput: MutableState<String>,
    colors: BeaconColors, confirmed: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s4)) {
        Box(
            modifier = Modifier.size(56.dp).clip(CircleShape)
                .background(colors.primaryContainer),
            contentAlignment = Alignment.Center,
        ) { Icon(BeaconIcons.phone, null, tint = colors.onPrimaryContainer) }
        Title("新しい端末")
    }

    // With no loginLabel, step one reads as a plain login with no subtitle. Otherwise the pair is
    // split into the title text and the handle.
    val (name, handle) = model.loginLabel ?: ("ログイン" to null)
    // A name starting with "@" gets the login suffix, so "@alice" shows "@alice でログイン"; any other
    // name is shown as it is.
    StepRow(
        done = true, 1, title = if (name.startsWith("@")) "$name でログイン" else name,
        subtitle = handle,
    )

    // googleCapable picks the layout. false asks for the authenticator code as step 2. true marks
    // step 2 done and shows step 3, waiting for the old device.
    if (!googleCapable) {
        StepRow(done = false, 2, title = "認証アプリ")
        val otp = otpInput.value
        CodeInput(otp, onValueChange = { otpInput.value = it })
        // The recovery-code button here only sets confirmed to true; whoever owns that state
        // decides what follows.
        PillButton(
            BeaconIcons.key, "リカバリーコード", Modifier.fillMaxWidth(),
            onClick = { confirmed.value = true },
        )
    } else {
        val otp = otpInput.value
        // The code is shown grouped only when it is complete: "123456" becomes "123 456". Shorter
        // input leaves the subtitle null.
        val grouped = otp.takeIf { it.length == 6 }?.chunked(3)?.joinToString(" ")
        StepRow(done = true, 2, title = "認証アプリ", subtitle = grouped)
        Column(verticalArrangement = Arrangement.spacedBy(Space.s4),
            horizontalAlignment = Alignment.Start) {
            StepRow(done = false, 3, title = "今の端末で承認")
            // Waiting for the existing device to approve
            val bar = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(colors.surfaceContainer)
                .padding(20.dp)
            Row(bar, horizontalArrangement = Arrangement.spacedBy(Space.s4),
                verticalAlignment = Alignment.CenterVertically,) {
                Box(Modifier.size(56.dp), Alignment.Center) {
                    CircularProgressIndicator(
                        Modifier.fillMaxSize(), colors.primary, trackColor = colors.outline,
                        strokeWidth = 3.dp,
                    )
                    Icon(BeaconIcons.phone, null, tint = colors.ink)
                }
                Text("前の端末に届いた通知から承認してください", style = MaterialTheme.typography.bodyLarge, color = colors.ink)
            }
            PillButton(
                BeaconIcons.key, "リカバリーコード", Modifier.fillMaxWidth(),
                onClick = { confirmed.value = true },
            )
        }
    }

    ErrorLine(model.error)
}

// Content of the new-device recovery-code bottom sheet.
@Composable
private fun NewDeviceSheetContent(
    colors: BeaconColors,
    model: LoginModel,
    code: MutableState<String>,
    showing: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = Space.s6)
            .padding(bottom = Space.s6)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(Space.s6),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("リカバリーコード", color = colors.ink, style = MaterialTheme.typography.titleLarge)
        Field(
            label = "コード",
            value = code.value,
            // Input is capped at 16 characters.
            onValueChange = { code.value = it.take(16) },
        )
        // Enabled from 9 characters, while the field caps input at 16. The sheet closes as soon as
        // model.recovery is called, without waiting for a result, so any error the model reports
        // shows in the page's own error line behind it.
        PrimaryButton(
            icon = BeaconIcons.check,
            text = "確認",
            enabled = code.value.length >= 9,
            busy = model.busy,
            onClick = {
                model.recovery(code.value)
                showing.value = false
            },
        )
    }
}
