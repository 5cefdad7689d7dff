package app.beacon

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateOf
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.CreateCredentialCancellationException
import app.beacon.core.Account
import app.beacon.core.api.models.PasskeyListPasskeysInner
import app.beacon.core.api.models.SettingsPatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class FriendsModel(private val account: Account) {
    /**
     * Held as Compose state, so readers recompose whenever the list is replaced.
     */
    private val passkeysState = mutableStateOf<List<PasskeyListPasskeysInner>>(emptyList())
    val passkeys: List<PasskeyListPasskeysInner> get() = passkeysState.value

    private fun setPasskeys(v: List<PasskeyListPasskeysInner>) { passkeysState.value = v }

    fun uploadBanner(decode: () -> Bitmap?) = run {
        // A null JPEG ends the action before any upload; decoding and encoding run off the
        // caller's thread.
        val jpeg = withContext(Dispatchers.Default) { jpeg(decode) } ?: return@run
        api.putBanner(jpeg)
        // Profile is reloaded rather than patched locally.
        setMe(api.me())
    }

    fun deleteBanner() = run {
        api.deleteBanner()
        setMe(api.me())
    }

    fun setQuiet(start: Int?, end: Int?) = run {
        api.setQuiet(start, end)
        setSettings(api.settings())
    }

    fun setSuggestable(on: Boolean) = patchSettings(SettingsPatch(isSuggestable = on))

    fun patchSettings(p: SettingsPatch) = run {
        api.patchSettings(p)
        setSettings(api.settings())
    }

    fun loadPasskeys(): Job = load { setPasskeys(api.passkeys().passkeys) }

    fun addPasskey(context: Context) = run {
        val options = account.passkeyRegisterOptions()
        // Only cancellation is caught and ends the action quietly; any other failure propagates.
        val response = try {
            CredentialManager.create(context)
                .createCredential(context, CreatePublicKeyCredentialRequest(options))
        } catch (_: CreateCredentialCancellationException) {
            // The user dismissed the passkey prompt.
            return@run
        }
        // A public-key request is expected to return this response type; any other type throws
        // ClassCastException before anything is registered.
        account.registerPasskey((response as CreatePublicKeyCredentialResponse).registrationResponseJson)
        // Refetched from the server so the new passkey appears.
        setPasskeys(api.passkeys().passkeys)
    }

    fun removePasskey(id: String) = run {
        api.deletePasskey(id)
        setPasskeys(api.passkeys().passkeys)
    }
}
