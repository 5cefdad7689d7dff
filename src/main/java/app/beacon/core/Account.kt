/*
 * Keeps one account's device-side record in a private SharedPreferences file: the sign-in state
 * name, session, pending recovery codes, device id, key pair, verified peer keys and car. Each
 * sign-in or sign-up step calls Api and then apply(), which stores the session and the server's
 * next state. When that state is TOTP_SETUP or READY, apply() also uploads the public key. Api
 * reads the session through a lambda, so every request uses whatever apply() last stored. A few
 * steps (recoveryCodesSaved, suspension, logout) write the state locally without asking the
 * server.
 */
package app.beacon.core

import android.content.Context
import android.os.Build
import app.beacon.core.api.models.AuthResult
import app.beacon.core.api.models.Device
import app.beacon.core.api.models.Suspension
import app.beacon.core.api.models.TotpSetup
import app.beacon.core.api.models.Waitlist
import com.google.gson.Gson
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

/** The signed-in account on this device: session, sign-up state, keys and car, kept in SharedPreferences. */
class Account(context: Context, baseUrl: String, name: String = "account") {
    /**
     * Built from server strings by valueOf on every read of state, so a name outside this list
     * throws there.
     */
    enum class State { SIGNED_OUT, TOTP_SETUP, RECOVERY_CODES, TOTP, AWAITING_APPROVAL, SUSPENDED, WAITLISTED, READY }

    /** How a user's key stands against the one verified on this device. */
    enum class Trust { UNVERIFIED, VERIFIED, CHANGED }

    /**
     * name picks the preferences file, so different Account instances can keep separate records.
     */
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * The lambda reads the stored session on each request, so a session saved by apply() is used
     * from the next call on.
     */
    val api = Api(baseUrl) { prefs.getString("session", null) }

    val state: State
        get() = State.valueOf(prefs.getString("state", null) ?: State.SIGNED_OUT.name)
    val needsProfile: Boolean get() = prefs.getBoolean("needsProfile", false)
    /**
     * Stored as one newline-joined string, see apply(); when nothing is stored the list is empty.
     */
    val pendingRecoveryCodes: List<String>
        get() = prefs.getString("recoveryCodes", null)?.split("\n") ?: emptyList()

    /** True once after an accepted appeal restored the account. */
    fun takeRestored(): Boolean =
        prefs.getBoolean("restored", false).also { if (it) prefs.edit().remove("restored").commit() }

    /**
     * Made on first read and saved at once, so one device id persists; logout() writes it back
     * after clearing.
     */
    private val device: String
        get() = prefs.getString("device", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("device", it).commit() }

    /**
     * Appends device and deviceName (Build.MODEL) to the caller's fields; in mapOf a later
     * duplicate key wins, so these two always override a caller field of the same name.
     */
    private fun withDevice(vararg fields: Pair<String, Any?>) = mapOf(*fields, "device" to device, "deviceName" to Build.MODEL)

    /** Keeps the session and codes a step answered and moves to the state it leads to. */
    private suspend fun apply(r: AuthResult) {
        // The state is always replaced, while session and codes are written only when the answer
        // has them, so a step without a session keeps the previous one.
        val edit = prefs.edit().putString("state", r.state)
        r.session?.let { edit.putString("session", it) }
        r.recoveryCodes?.let { edit.putString("recoveryCodes", it.joinToString("\n")) }
        // commit() writes synchronously, so the state getter on the next line already sees the new
        // value.
        edit.commit()
        // Runs after every step that lands in TOTP_SETUP or READY, so the key is uploaded again
        // each time. Reading accountPublicKey makes the pair on first use.
        if (state == State.TOTP_SETUP || state == State.READY) api.putKeys(b64(accountPublicKey))
    }

    suspend fun idAvailable(handle: String): Boolean = api.handleAvailable(handle)

    suspend fun register(handle: String, name: String, password: String?, signupToken: String?, inviteCode: String?, official: Boolean) =
        apply(api.register(withDevice("handle" to handle, "name" to name, "password" to password,
            "signupToken" to signupToken, "inviteCode" to inviteCode, "official" to official)))

    /**
     * The options and the response pass through as raw JSON strings, unparsed here.
     */
    suspend fun passkeyRegisterOptions(): String = api.passkeyRegisterOptions()
    /**
     * No apply(): adding a passkey leaves the stored state as it is.
     */
    suspend fun registerPasskey(responseJson: String) { api.registerPasskey(responseJson) }
    suspend fun passkeyLoginOptions(): String = api.passkeyLoginOptions()
    suspend fun loginPasskey(responseJson: String) = apply(api.loginPasskey(withDevice("response" to responseJson)))
    suspend fun loginPassword(handle: String, password: String) =
        apply(api.loginPassword(withDevice("handle" to handle, "password" to password)))

    /**
     * Only fetches the secret and its URI; the state moves once totpVerify or totpSkip answers.
     */
    suspend fun totpSetup(): TotpSetup = api.totpSetup()
    /** Finishes the sign-up's TOTP setup, or the login that asked for a code. */
    suspend fun totpVerify(code: String) = apply(api.totpVerify(code))
    suspend fun totpSkip() = apply(api.totpSkip())

    fun recoveryCodesSaved() {
        // Local only, with no server call, so apply()'s key upload does not run here. It drops the
        // codes, marks the profile as still needed and moves to READY.
        prefs.edit().remove("recoveryCodes").putBoolean("needsProfile", true).putString("state", State.READY.name).commit()
    }

    fun profileDone() {
        prefs.edit().putBoolean("needsProfile", false).commit()
    }

    suspend fun recoveryLogin(code: String) = apply(api.recoveryLogin(code))

    /** Approves this waiting device with a recovery code; false when the code is wrong. */
    suspend fun approveSelfWithCode(code: String): Boolean =
        try {
            // apply() runs only when the server accepts the code.
            apply(api.approveSelf(code))
            true
        } catch (e: ApiException) {
            // Only 403 counts as a wrong code; every other status, and any network error, reaches
            // the caller.
            if (e.status != 403) throw e
            false
        }

    /**
     * Polls while this device awaits approval; apply() stores whatever state the server now
     * reports.
     */
    suspend fun checkApproval() = apply(api.approval())
    /**
     * These act on other waiting devices and change nothing stored here.
     */
    suspend fun pendingDevices(): List<Device> = api.pendingDevices().devices
    suspend fun approve(d: Device) = api.approveDevice(d.id)
    suspend fun reject(d: Device) = api.rejectDevice(d.id)

    /** The suspension; once an appeal is accepted the account is ready again and marked restored. */
    suspend fun suspension(): Suspension = api.suspension().also {
        // Writes READY directly instead of calling apply(), so the session is kept and no key
        // upload happens; takeRestored() later reads the flag once.
        if (it.lifted) prefs.edit().putBoolean("restored", true).putString("state", State.READY.name).commit()
    }

    suspend fun appeal(text: String) = api.appeal(text)

    /** The waitlist place; once admitted, sign-up goes on with its TOTP setup. */
    suspend fun waitlist(): Waitlist = api.waitlist().also { if (it.admitted) apply(AuthResult(state = State.TOTP_SETUP.name)) }

    /** Ends the session on the server if it can, and always on this device (the device id stays). */
    suspend fun logout() {
        // runCatching swallows any failure of the server call, so the local clear below always
        // runs.
        runCatching { api.logout() }
        // The device getter runs before commit, and the editor applies clear() before its puts, so
        // only the device id survives. Keys, car, verified keys and session are all wiped.
        prefs.edit().clear().putString("device", device).commit()
    }

    fun car(): Car? = prefs.getString("car", null)?.let { gson.fromJson(it, Car::class.java) }

    fun saveCar(c: Car?) {
        // A null car stores a null string, which SharedPreferences treats as removing the key.
        prefs.edit().putString("car", c?.let { gson.toJson(it) }).commit()
    }

    /** This account's public key (X.509), its pair made once on this device. */
    val accountPublicKey: ByteArray
        get() {
            // Once a pair is stored, every read returns the same public key.
            prefs.getString("publicKey", null)?.let { return unb64(it) }
            // A 256-bit EC pair, made lazily on the first read of this property.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            // Both halves are saved as URL-safe base64 before the public half is returned.
            prefs.edit().putString("publicKey", b64(pair.public.encoded))
                .putString("privateKey", b64(pair.private.encoded)).commit()
            return pair.public.encoded
        }

    /** Six groups of five digits from both keys, in an order both sides agree on. */
    fun safetyNumber(key: ByteArray): List<String> {
        // Sorting puts the two keys in the same order on both devices, so both compute the same
        // digest.
        val keys = listOf(b64(accountPublicKey), b64(key)).sorted()
        val digest = MessageDigest.getInstance("SHA-256").digest((keys[0] + keys[1]).toByteArray())
        // Uses the first 24 digest bytes: each group packs 4 bytes big-endian into an unsigned
        // Long and keeps the last five decimal digits. For example, bytes 00 00 30 39 give 12345
        // and print as "12345"; 00 01 86 A0 gives 100000 and prints as "00000".
        return (0 until 6).map { i ->
            val n = (0 until 4).fold(0L) { acc, j -> (acc shl 8) or (digest[i * 4 + j].toLong() and 0xff) }
            "%05d".format(n % 100000)
        }
    }

    fun trust(id: String, key: ByteArray): Trust {
        // Nothing verified yet for this id gives UNVERIFIED, whatever the key.
        val verified = prefs.getString("verified.$id", null) ?: return Trust.UNVERIFIED
        // Compares base64 forms, so any byte difference from the saved key gives CHANGED.
        return if (verified == b64(key)) Trust.VERIFIED else Trust.CHANGED
    }

    fun verify(id: String, key: ByteArray) {
        // Overwrites any earlier key for the id, so verifying again turns CHANGED into VERIFIED.
        prefs.edit().putString("verified.$id", b64(key)).commit()
    }

    /**
     * URL-safe base64 without padding; the matching decoder below accepts the unpadded form.
     */
    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun unb64(s: String) = Base64.getUrlDecoder().decode(s)
}
