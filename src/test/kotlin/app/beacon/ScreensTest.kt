/*
 * Drives MainActivity under Robolectric through whole user journeys: first start, sign-up with an
 * invite and TOTP, join and invite links, shared text, new-device login, approval, suspension, the
 * waitlist and settings. Each test checks both the Japanese text on screen and the state left in
 * login or on server. The users a test needs are set up on server before the app is launched.
 * Operator calls such as admit, suspend and acceptAppeal are made on server mid-flow, so the app
 * must notice the change by polling or on relaunch.
 */
package app.beacon

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.beacon.core.Account
import app.beacon.core.Api
import app.beacon.host.ApiServer
import com.mapbox.bindgen.Value
import com.mapbox.common.SettingsServiceFactory
import com.mapbox.common.SettingsServiceStorageType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screen jobs, driven as a user does from MainActivity against the API replacement. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppTest() {
    private fun view(path: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://lantern-hub.example$path"))
        .setClass(app, MainActivity::class.java)

    /**
     * Field 0 takes the ID and field 1 the password, and every user in these tests is created with
     * password1.
     */
    private fun logIn(id: String) {
        tap("Beacon IDでログイン")
        type(0, id)
        type(1, "password1")
        tap("ログイン")
    }

    @Test fun startShowsWelcomeSignedOutAndHomeWhenReady() {
        launch()
        shows("Beacon IDを作成")
        val language = SettingsServiceFactory.getInstance(SettingsServiceStorageType.PERSISTENT)
            .get("com.mapbox.common.i18n.language")
        // By the time the welcome screen shows, the app must have written "ja" under this key in
        // the persistent settings store.
        assertEquals(Value("ja"), language)
        val id = handle()
        signUp(id)
        relaunch()
        shows("@$id")
    }

    @Test fun signUpWithPasswordThroughTotpAndRecoveryCodesToProfileAndHome() {
        launch()
        val inviter = handle("inviter")
        server.createUser(inviter, "Ines", "password1")
        tap("Beacon IDを作成")
        val id = handle("new")
        type(0, id)
        shows("使用可能です")
        // Field 2 takes the invite code, and a code that is still unused makes the inviter's name
        // appear. ApiServer waitlists a registration that has neither a usable code nor a signup
        // token.
        type(2, server.signupCode(inviter))
        shows("Inesさんからの招待")
        tap("パスワードで作成する")
        type(3, "password1")
        tap("次へ")
        shows("認証アプリ")
        await { login.totp != null }
        val secret = login.totp!!.secret
        // The secret is shown in groups of four characters, so an eight-character secret appears
        // as two groups separated by a space.
        shows(secret.chunked(4).joinToString(" "))
        // ApiServer.totp derives the current six-digit code from the secret, as an authenticator
        // app would.
        type(0, ApiServer.totp(secret))
        tap("確認")
        shows("保存しました")
        // ApiServer always issues ten recovery codes when TOTP setup is first confirmed.
        assertEquals(10, login.account.pendingRecoveryCodes.size)
        shows(login.account.pendingRecoveryCodes[0])
        tap("保存しました")
        tap("次へ")
        shows("プロフィール")
        type(0, "Alice")
        tap("次へ")
        shows("@$id")
        assertEquals("Alice", login.friends.me?.displayName)
    }

    @Test fun createFormRulesKeepCreateDisabled() {
        launch()
        tap("Beacon IDを作成")
        // Every field breaks a rule. "AB" is too short and not lowercase for a handle, and
        // "ABCD123" has seven characters where a code has eight. Next must stay disabled, and the
        // invite code is never checked.
        type(0, "AB")
        type(2, "ABCD123")
        tap("パスワードで作成する")
        type(3, "short1")
        shows("※入力すると空き状況が分かります")
        rule.onNodeWithText("次へ").assertIsNotEnabled()
        assertEquals(null, login.inviteCheck)
    }

    @Test fun joinLinkOpensCreateWithNormalisedCodeAndOthersAreIgnored() {
        launch(view("/j/abcd1234"))
        shows("アカウント ID")
        // The lowercase path code is uppercased and split four and four.
        assertEquals("ABCD-1234", login.invite)
        // The link "abc12" is not an eight-character code, so the app ignores it and stays on the
        // welcome entry.
        relaunch(view("/j/abc12"))
        shows("Beacon IDを作成")
        assertEquals(LoginModel.Entry.WELCOME, login.entry)
    }

    @Test fun friendInviteLinkOpensTheInvitersProfile() {
        val inviter = handle("inviter")
        server.createUser(inviter, "Ivo Inviter", "password1")
        // The invite is created through the Api client with a READY session token for the inviter,
        // and ApiServer answers with an /i/ link.
        val url = runBlocking { Api(server.url) { server.session(inviter) }.createInvite().url }
        signUp(handle())
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, MainActivity::class.java))
        shows("Ivo Inviter")
        // Accepting the invite makes both users friends on the server, so the profile eventually
        // reports isFriend.
        await { login.friends.profile?.isFriend == true }
    }

    @Test fun sharedTextOpenExtraAndBannerReachTheHome() {
        val other = handle("other")
        val otherId = server.createUser(other, "Olga Other", "password1")
        signUp(handle())
        // The "open" extra carries a user id, so one launch must deliver both the shared text and
        // that user's profile.
        launch(Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "meet at the station").putExtra("open", otherId))
        shows("meet at the station")
        shows("Olga Other")
        rule.onAllNodesWithText("閉じる")[0].performClick()
        await { login.shared == null }
        // The banner pairs its text with a user id. Tapping it must clear the banner and open that
        // profile.
        Shared.banner = "Olga says hi" to otherId
        tap("Olga says hi")
        await { Shared.banner == null && login.friends.profile?.id == otherId }
    }

    @Test fun passwordLoginOnNewDeviceWithTotpCodeGoesHome() {
        val id = handle()
        // The account already has TOTP and is registered from another device. ApiServer therefore
        // puts this device's login in the TOTP state instead of READY.
        signUp(id, account("phone"), totp = true)
        launch()
        logIn(id)
        shows("認証コード")
        assertEquals(Account.State.TOTP, login.state)
        type(0, ApiServer.totp(secret))
        tap("確認")
        shows("@$id")
    }

    @Test fun newDeviceWaitsForApprovalAndRecoveryCodeSheetSelfApproves() {
        val id = handle()
        val phone = account("phone")
        // Without TOTP, a login from an unknown device waits for approval, and the recovery codes
        // returned by signUp can approve it.
        val codes = signUp(id, phone)
        launch()
        logIn(id)
        shows("承認待機中")
        tap("リカバリーコード")
        // A wrong code leaves the state at AWAITING_APPROVAL, which is asserted below.
        type(1, "0000-0000")
        tap("確認")
        shows("コードが違います")
        assertEquals(Account.State.AWAITING_APPROVAL, login.state)
        tap("リカバリーコード")
        type(1, codes[0])
        tap("確認")
        shows("@$id")
    }

    @Test fun awaitingApprovalIsPolledUntilTheOtherDeviceApproves() {
        val id = handle()
        val phone = account("phone")
        signUp(id, phone)
        launch()
        logIn(id)
        shows("承認待機中")
        // The approval comes from the other device's account, so the app only sees it by polling.
        runBlocking { phone.approve(phone.pendingDevices().single()) }
        shows("@$id")
    }

    @Test fun suspendedAccountAppealsAndShowsRestoredOnce() {
        val id = handle()
        signUp(id, account("phone"))
        server.suspend(id, "spam reports")
        launch()
        logIn(id)
        shows("spam reports")
        type(0, "It was not me")
        tap("送信")
        shows("異議申し立てを受け付けました")
        // The appeal is accepted behind the app's back, and the app learns of it only on relaunch.
        server.acceptAppeal(id)
        relaunch()
        shows("@$id")
        // Over these relaunches, the screen with はじめる is tapped once. The last relaunch goes
        // straight home with login.restored false, so the notice is not shown a second time.
        relaunch()
        tap("はじめる")
        shows("@$id")
        relaunch()
        shows("@$id")
        assertFalse(login.restored)
    }

    @Test fun waitlistedShowsPositionAndLeavesWhenAdmitted() {
        val id = handle()
        // The account is registered with no invite code or signup token, so it lands on the
        // waitlist.
        runBlocking { Shared.account(app).register(id, "Wait", "password1", null, null, false) }
        launch()
        shows("番目です")
        // Admission moves the waiting session to TOTP setup, which the open app must pick up.
        server.admit(id)
        shows("認証アプリ")
    }

    @Test fun settingsSwitchesAndQuietHoursReachTheServer() {
        signUp(handle())
        launch()
        shows("集まり")
        tap("集まり")
        // The switch starts on, because ApiServer's default settings are all true, so one tap
        // turns notifyGathering off.
        await { login.friends.settings?.notifyGathering == false }
        tap("おやすみ時間")
        shows("23:00")
        // Quiet hours are kept in minutes after midnight: 23:00 is 23 × 60 = 1380.
        await { login.friends.settings?.quietStart == 23 * 60 }
    }
}
