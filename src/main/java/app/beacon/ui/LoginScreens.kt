package app.beacon.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import app.beacon.LoginModel
import app.beacon.core.Account
import app.beacon.ui.theme.BeaconTheme

private const val INVITE_LENGTH = 8
private const val RING_MS = 3600

private val LightInk = Color(0xFF15202B)

@Composable
fun LoginFlow(m: LoginModel, home: @Composable () -> Unit) {
    when (m.state) {
        Account.State.SIGNED_OUT -> when (m.entry) {
            LoginModel.Entry.WELCOME -> Welcome(m)
            LoginModel.Entry.CREATE -> IdCreate(m)
            LoginModel.Entry.LOGIN -> BeaconIdLogin(m)
        }
        Account.State.TOTP_SETUP ->
            if (m.totp == null && m.entry == LoginModel.Entry.CREATE) IdCreate(m) else Totp(m)
        Account.State.RECOVERY_CODES -> RecoveryCodes(m)
        Account.State.TOTP, Account.State.AWAITING_APPROVAL -> NewDevice(m)
        Account.State.SUSPENDED -> SuspendedFlow(m)
        Account.State.WAITLISTED -> WaitlistFlow(m)
        // Order matters: the restored screen wins over profile setup, and home shows only when
        // neither applies.
        Account.State.READY -> if (m.restored) {
            // One-shot: the restored flag is cleared when the screen is left.
            val exit = remember(m) { { m.restored = false } }
            AppealAcceptedScreen(exit)
        } else if (m.needsProfile) ProfileSetup(m) else home()
    }
}

/**
 * Welcome always renders dark, whatever the system theme.
 */
@Composable private fun Welcome(model: LoginModel) = BeaconTheme(darkTheme = true) { welcomeContent(model) }
