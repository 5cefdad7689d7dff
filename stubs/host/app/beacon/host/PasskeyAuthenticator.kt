// Stands in for a passkey provider (the sign-in service that makes and uses passkeys) for CredentialManager under Robolectric.
package app.beacon.host

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.Executor

/**
 * A passkey authenticator in a simplified WebAuthn JSON (no CBOR): creation answers the credential id, the
 * client data and the X.509 EC P-256 public key; an assertion signs authenticatorData || SHA-256(clientDataJSON).
 */
class PasskeyAuthenticator(@Suppress("unused") private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute {
        if (request !is CreatePublicKeyCredentialRequest) {
            return@execute callback.onError(CreateCredentialUnsupportedException("passkeys only"))
        }
        val options = JsonParser.parseString(request.requestJson).asJsonObject
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val id = b64(ByteArray(16).also { SecureRandom().nextBytes(it) })
        keys[id] = pair
        // The client data holds only the type and the challenge, without the origin field that
        // WebAuthn requires in collected client data.
        val clientData = clientData("webauthn.create", options)
        // Only the challenge is read from the request; WebAuthn has an authenticator refuse
        // creation when a listed excludeCredentials id is already stored, but here that list and
        // the rp and user fields are ignored.
        val response = mapOf("clientDataJSON" to b64(clientData), "publicKey" to b64(pair.public.encoded))
        callback.onResult(CreatePublicKeyCredentialResponse(credential(id, response)))
    }

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) = executor.execute {
        val options = request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().firstOrNull()
            ?.let { JsonParser.parseString(it.requestJson).asJsonObject }
        val allowed = options?.getAsJsonArray("allowCredentials")?.map { it.asJsonObject.get("id").asString }.orEmpty()
        // Keys are not scoped to a relying party: any stored key passes when allowCredentials is
        // empty, whereas WebAuthn binds each credential to its rpId.
        val id = keys.keys.lastOrNull { allowed.isEmpty() || it in allowed }
        if (options == null || id == null) return@execute callback.onError(NoCredentialException())
        val clientData = clientData("webauthn.get", options)
        val rpId = options.get("rpId")?.asString.orEmpty()
        // Flags 5 is UP (1) plus UV (4), and the signature counter stays 1 on every assertion
        // instead of counting up.
        val authenticatorData = sha256(rpId.toByteArray()) + byteArrayOf(5, 0, 0, 0, 1) // rpIdHash, flags UP|UV, counter
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.getValue(id).private)
            update(authenticatorData)
            update(sha256(clientData))
            sign()
        }
        val response = mapOf("clientDataJSON" to b64(clientData), "authenticatorData" to b64(authenticatorData), "signature" to b64(signature))
        callback.onResult(GetCredentialResponse(PublicKeyCredential(credential(id, response))))
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    private fun clientData(type: String, options: JsonObject) =
        gson.toJson(mapOf("type" to type, "challenge" to options.get("challenge").asString)).toByteArray()

    private fun credential(id: String, response: Map<String, String>) =
        gson.toJson(mapOf("id" to id, "rawId" to id, "type" to "public-key", "response" to response))

    companion object {
        private val gson = Gson()

        /** The passkeys made so far, by credential id, oldest first; sign-in uses the newest (tests may clear it). */
        val keys = LinkedHashMap<String, KeyPair>()

        /** Hides the platform credential service (it never answers under Robolectric); call before the activity is built. */
        fun disablePlatformService() = ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)

        /** Makes CredentialManager pick this authenticator: a service naming it in `androidx.credentials.CREDENTIAL_PROVIDER_KEY`. */
        fun register(activityOrContext: Context) {
            disablePlatformService()
            val service = ServiceInfo().apply {
                packageName = activityOrContext.packageName
                name = "app.beacon.host.PasskeyService"
                metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", PasskeyAuthenticator::class.java.name) }
            }
            shadowOf(activityOrContext.packageManager).addOrUpdateService(service)
        }

        private fun b64(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
        private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    }
}
