/*
 * Drives Account directly against the in-process ApiServer and checks the states the server's
 * replies move it through. It covers sign-up by invite or waitlist, TOTP setup, recovery codes,
 * second-device login by TOTP, recovery code or approval, and logout. Each simulated device is a
 * separate Account built by account() with its own device name. handle() gives every user a unique
 * name, so tests never collide on the shared server. Server errors are checked as ApiException
 * statuses through the status helper.
 */
package app.beacon

import app.beacon.core.Account
import app.beacon.core.ApiException
import app.beacon.host.ApiServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account against the API replacement: the states the server decides and what is kept on the device. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    /**
     * Runs a suspending call and turns its outcome into an HTTP-like status: 200 when it returns
     * normally, otherwise the status carried by the ApiException. Any other exception propagates
     * and fails the test. Example: totpVerify("000000") throws an ApiException with status 401, so
     * status returns 401.
     */
    private fun status(block: suspend () -> Unit): Int =
        try {
            runBlocking { block() }
            200
        } catch (e: ApiException) {
            e.status
        }

    @Test fun signUpGoesThroughTotpAndRecoveryCodesToReady() = runBlocking {
        val phone = account("phone")
        val inviter = handle("inviter")
        server.createUser(inviter, "Ines", "password1")
        val id = handle()
        assertTrue(phone.idAvailable(id))
        // The inviter must exist before signupCode can return its code. The code is lowercased
        // here, and the state still reaches TOTP_SETUP, so the server accepts the code regardless
        // of case.
        phone.register(id, "Ann", "password1", null, server.signupCode(inviter).lowercase(), false)
        assertEquals(Account.State.TOTP_SETUP, phone.state)
        // The handle is now taken, so the same availability check that passed before registering
        // returns false.
        assertFalse(phone.idAvailable(id))
        val setup = phone.totpSetup()
        // A second totpSetup returns an equal value, so repeating the call does not produce a new
        // secret.
        assertEquals(setup, phone.totpSetup())
        phone.totpVerify(ApiServer.totp(setup.secret))
        assertEquals(Account.State.RECOVERY_CODES, phone.state)
        // toSet collapses duplicates, so a size of 10 means there are at least ten distinct codes.
        assertEquals(10, phone.pendingRecoveryCodes.toSet().size)
        phone.recoveryCodesSaved()
        assertEquals(Account.State.READY, phone.state)
        assertTrue(phone.needsProfile)
        // recoveryCodesSaved empties the pending list, so the codes can only be read between TOTP
        // verification and this call.
        assertEquals(emptyList<String>(), phone.pendingRecoveryCodes)
        assertEquals(id, phone.api.me().handle)
        // Sign-up also uploads the account public key, so the server returns a non-empty key for
        // the new user.
        assertEquals(phone.api.userKeys(phone.api.me().id).accountPublicKey.length > 0, true)
    }

    @Test fun withoutAValidInviteTheSignUpIsWaitlistedUntilAdmitted() = runBlocking {
        val phone = account("phone")
        val id = handle()
        // This code was not obtained from server.signupCode, and the account ends up WAITLISTED
        // instead of moving to TOTP_SETUP.
        phone.register(id, "Wes", "password1", null, "ZZZZ-9999", false)
        assertEquals(Account.State.WAITLISTED, phone.state)
        assertFalse(phone.waitlist().admitted)
        server.admit(id)
        // waitlist() both reports admission and advances the local state: after server.admit, the
        // same call returns admitted and the state becomes TOTP_SETUP with no other call.
        assertTrue(phone.waitlist().admitted)
        assertEquals(Account.State.TOTP_SETUP, phone.state)
    }

    @Test fun secondDeviceUsesTotpOrASingleUseRecoveryCode() = runBlocking {
        val id = handle()
        // With totp on, the signUp helper stores the secret in the harness field secret, which the
        // tablet uses below to produce a valid code.
        val codes = signUp(id, account("phone"), totp = true)
        val tablet = account("tablet")
        tablet.loginPassword(id, "password1")
        assertEquals(Account.State.TOTP, tablet.state)
        // A wrong code is rejected with 401 without ending the login: the next call with the real
        // code still succeeds.
        assertEquals(401, status { tablet.totpVerify("000000") })
        tablet.totpVerify(ApiServer.totp(secret))
        assertEquals(Account.State.READY, tablet.state)
        val laptop = account("laptop")
        laptop.loginPassword(id, "password1")
        // A recovery code takes the place of TOTP for this login and uses up codes[0].
        laptop.recoveryLogin(codes[0])
        assertEquals(Account.State.READY, laptop.state)
        val desk = account("desk")
        desk.loginPassword(id, "password1")
        // Reusing codes[0] on another device fails with 401 and leaves desk at TOTP, so each code
        // works only once.
        assertEquals(401, status { desk.recoveryLogin(codes[0]) })
        assertEquals(Account.State.TOTP, desk.state)
    }

    @Test fun newDeviceWaitsForApprovalRejectionOrItsOwnRecoveryCode() = runBlocking {
        val id = handle()
        val phone = account("phone")
        // signUp skips TOTP by default, so a second device is not challenged. It waits in
        // AWAITING_APPROVAL until an existing device decides.
        val codes = signUp(id, phone)
        val tablet = account("tablet")
        tablet.loginPassword(id, "password1")
        assertEquals(Account.State.AWAITING_APPROVAL, tablet.state)
        // Polling before any decision leaves the device waiting.
        tablet.checkApproval()
        assertEquals(Account.State.AWAITING_APPROVAL, tablet.state)
        // single() also asserts that exactly one device is waiting.
        phone.approve(phone.pendingDevices().single())
        tablet.checkApproval()
        assertEquals(Account.State.READY, tablet.state)
        val laptop = account("laptop")
        laptop.loginPassword(id, "password1")
        // After rejection, the waiting device drops to SIGNED_OUT on its next checkApproval.
        phone.reject(phone.pendingDevices().single())
        laptop.checkApproval()
        assertEquals(Account.State.SIGNED_OUT, laptop.state)
        val desk = account("desk")
        desk.loginPassword(id, "password1")
        // A code outside the account's set returns false rather than throwing. One of its recovery
        // codes returns true and approves the device by itself.
        assertFalse(desk.approveSelfWithCode("9999-9999"))
        assertTrue(desk.approveSelfWithCode(codes[1]))
        assertEquals(Account.State.READY, desk.state)
        // Self-approval also removes desk from the list the phone sees.
        assertEquals(emptyList<Any>(), phone.pendingDevices())
    }

    @Test fun logoutEndsTheSessionAndKeepsNothingButTheDevice() = runBlocking {
        val phone = account("phone")
        signUp(handle(), phone)
        // Records a verified key for "friend" so the test can check that logout forgets it.
        phone.verify("friend", byteArrayOf(1, 2))
        val key = phone.accountPublicKey
        phone.logout()
        assertEquals(Account.State.SIGNED_OUT, phone.state)
        // The old session is gone on the server too: me() now fails with 401.
        assertEquals(401, status { phone.api.me() })
        // Local trust records are wiped, so the friend reads UNVERIFIED again.
        assertEquals(Account.Trust.UNVERIFIED, phone.trust("friend", byteArrayOf(1, 2)))
        // The account key pair is regenerated, so the public key differs after logout.
        assertNotEquals(key.toList(), phone.accountPublicKey.toList())
    }

    @Test fun loginErrorsCarryTheServersStatusAndMessage() = runBlocking {
        val id = handle()
        signUp(id, account("phone"))
        val tablet = account("tablet")
        assertEquals(401, status { tablet.loginPassword(id, "wrong-password") })
        // Catches the exception into a nullable value so that both its status and its message can
        // be asserted.
        val taken = try {
            tablet.register(id, "Again", "password1", null, null, false)
            null
        } catch (e: ApiException) {
            e
        }
        assertEquals(409, taken?.status)
        // The message text is the server's own, passed through unchanged.
        assertEquals("このIDは使われています", taken?.message)
        // Neither failure leaves a partial state: the tablet stays SIGNED_OUT.
        assertEquals(Account.State.SIGNED_OUT, tablet.state)
    }

    /**
     * Runs without coroutines because safety numbers and trust are computed on the device from
     * public keys alone.
     */
    @Test fun safetyNumbersMatchOnBothSidesAndTrustFollowsTheVerifiedKey() {
        val a = account("phone")
        val b = account("tablet")
        // The number is symmetric: each side passes the other's key, and both get the same six
        // groups.
        assertEquals(a.safetyNumber(b.accountPublicKey), b.safetyNumber(a.accountPublicKey))
        assertEquals(6, a.safetyNumber(b.accountPublicKey).size)
        assertEquals(Account.Trust.UNVERIFIED, a.trust("b", b.accountPublicKey))
        a.verify("b", b.accountPublicKey)
        assertEquals(Account.Trust.VERIFIED, a.trust("b", b.accountPublicKey))
        // A different key under a name that was already verified gives CHANGED, not UNVERIFIED.
        assertEquals(Account.Trust.CHANGED, a.trust("b", a.accountPublicKey))
    }
}
