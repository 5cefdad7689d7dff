package app.beacon

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import app.beacon.core.Account
import app.beacon.core.Api
import app.beacon.core.api.models.Me
import app.beacon.core.api.models.TotpSetup

import java.io.ByteArrayOutputStream
import java.util.Base64

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Friends-side state: cached images and the TOTP setup.
 */
class FriendsModel(
    private val api: Api,
    private val data: LocalData,
    private val protectedMemory: ProtectedMemory,
    private val chatModel: ChatModel,
    private val appScope: CoroutineScope,
    me: Me,
) {
    // MARK: - Images

    // Decoded images by "prefix_id:version": chat avatars plus the
    // list banner, official event pictures and the catalogue post
    // screenshot.
    private val avatars = mutableStateMapOf<String, ImageBitmap>()
    private val loading = mutableSetOf<String>()
    private val avatarDir = chatModel.dataDir.resolve("avatars")

    /** The list banner. */
    fun banner(id: String, version: String?): ImageBitmap? =
        image("bn_$id", version) { api.banner(id, it) }

    /** The official list's picture for an event. */
    fun eventImage(eventId: String, version: String?): ImageBitmap? =
        image("ev_$eventId", version) { api.officialEventImage(eventId, it) }

    /** The official list's post screenshot (version "1": no cache-buster). */
    fun postImage(postId: String): ImageBitmap? =
        image("op_$postId", "1") { api.officialPostImage(postId) }

    private fun image(
        id: String,
        version: String?,
        fetch: suspend (String) -> ByteArray,
    ): ImageBitmap? {
        // A null version means there is no image, so nothing is fetched or cached.
        if (version == null) return null
        val key = "$id:$version"
        avatars[key]?.let { return it }
        // Only the first request for a key starts a fetch. Later calls return null until the image
        // lands in the state map, which recomposes readers.
        if (loading.add(key)) {
            load {
                val bytes = withContext(Dispatchers.IO) {
                    cached(id, version, fetch)
                }
                // Bytes that fail to decode add no entry, but the file written by cached stays on
                // disk.
                val bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: return@load
                avatars[key] = bm.asImageBitmap()
            }
        }
        return null
    }

    /** One cached file per id: the file name carries the version,
     * so a changed image replaces the old one. */
    private suspend fun cached(
        id: String,
        version: String,
        fetch: suspend (String) -> ByteArray,
    ): ByteArray {
        val file = avatarDir.resolve("${id}_$version.jpg")
        if (file.exists()) return file.readBytes()
        val bytes = fetch(version)
        avatarDir.mkdirs()
        // Older versions for this id are deleted before the new file is written, so each id keeps
        // one file.
        avatarDir.listFiles { f -> f.name.startsWith("${id}_") }
            ?.forEach { it.delete() }
        file.writeBytes(bytes)
        return bytes
    }

    // MARK: - Account

    var totpSetup by mutableStateOf<TotpSetup?>(null)
        private set

    fun loadTotpSetup() {
        run {
            // Fetches only when no setup is held, so repeat calls reuse it.
            if (totpSetup == null) {
                totpSetup = api.totpSetup()
            }
        }
    }

    fun enableTotp(code: String, done: () -> Unit) =
        run {
            api.totpVerify(code)
            // Cleared after verifying, so a later loadTotpSetup fetches afresh.
            totpSetup = null
            me = api.me()
            done()
        }

    // MARK: - Chats

    data class BadgeDraft(
        val on: Boolean = false,
        val name: String = "",
        val jpeg: ByteArray? = null,
    )

    companion object {
        fun b64(b: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(b)

        /**
         * Reverses b64 and expects the URL-safe alphabet.
         */
        fun unb64(s: String): ByteArray = Base64.getUrlDecoder().decode(s)

        /** A center square, scaled to 512px, as JPEG aiming at 512 KB. */
        fun squareJpeg(src: Bitmap): ByteArray {
            // Example: 3000×2000 gives side 2000, cropped from x=500, y=0.
            val side = minOf(src.width, src.height)
            val square = Bitmap.createBitmap(
                src,
                (src.width - side) / 2, (src.height - side) / 2, side, side,
            )
            return jpeg(Bitmap.createScaledBitmap(square, 512, 512, true), 512 * 1024)
        }

        /** A center 3:1 crop, 1500×500, as JPEG aiming at 1 MB. */
        fun bannerJpeg(src: Bitmap): ByteArray {
            // Example: 4000×2000 gives w=4000, h=1333, cropped from y=333. 1200×1600 gives w=1200,
            // h=400, cropped from y=600.
            val w = minOf(src.width, src.height * 3)
            val h = w / 3
            val crop = Bitmap.createBitmap(
                src, (src.width - w) / 2, (src.height - h) / 2, w, h,
            )
            return jpeg(Bitmap.createScaledBitmap(crop, 1500, 500, true), 1024 * 1024)
        }

        /** Compress to at most [max] bytes if it can, stepping the quality from 90 down to 40. */
        fun jpeg(scaled: Bitmap, max: Int): ByteArray {
            var quality = 90
            while (true) {
                val out = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
                // Stops at quality 40 even if still over max. That is at most six passes: 90, 80,
                // 70, 60, 50, 40.
                if (out.size() <= max || quality <= 40) return out.toByteArray()
                quality -= 10
            }
        }
    }

    class Safety(
        val numbers: List<String>,
        val trust: Account.Trust,
        val key: ByteArray,
    )
}
