/*
 * Loads an image from a content URI off the main thread, shrinks it to fit within 200 by 180 px,
 * and passes it to onChange as a Base64 PNG string. Any failure other than cancellation goes to
 * onError with the exception message, or an empty string when there is none.
 */
package ir.evtalia.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickLogo(onChange: (String) -> Unit, onError: (String) -> Unit, context: Context, uri: Uri) {
    try {
        val data =
            withContext(Dispatchers.IO) {
                // This first pass reads only the dimensions; if no stream opens they stay
                // non-positive, so the require below rejects the image.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    BitmapFactory.decodeStream(stream, null, bounds)
                }
                require(bounds.outWidth > 0 && bounds.outHeight > 0) { "تصویر نامعتبر است" }
                // Halve the decode size until the longer side is at most 512 px.
                var sample = 1
                // Example: for a 3000 by 2000 image the sample becomes 8, since 3000/4 = 750 is
                // still above 512 but 3000/8 = 375 is not.
                while (max(bounds.outWidth, bounds.outHeight) / sample > 512) sample *= 2
                val raw = context.contentResolver.openInputStream(uri)?.use { stream ->
                    BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply {
                        inSampleSize = sample
                    })
                } ?: error("تصویر خوانده نشد")
                try {
                    // Never upscales; a 375 by 250 bitmap gets min(1, 0.533, 0.72) = 0.533 and
                    // comes out about 200 by 133.
                    val scale = min(1f, min(200f / raw.width, 180f / raw.height))
                    val scaled =
                        Bitmap.createScaledBitmap(
                            raw,
                            (raw.width * scale).toInt().coerceAtLeast(1),
                            (raw.height * scale).toInt().coerceAtLeast(1),
                            true
                        )
                    try {
                        val out = ByteArrayOutputStream()
                        scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
                        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                    } finally {
                        // createScaledBitmap can hand back the source bitmap when the size is
                        // unchanged, and raw is recycled in the outer finally anyway.
                        if (scaled !== raw) scaled.recycle()
                    }
                } finally {
                    raw.recycle()
                }
            }
        onChange(data)
    } catch (ce: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported to onError as a failure.
        throw ce
    } catch (e: Exception) {
        onError(e.message.orEmpty())
    }
}
