/*
 * Drives the photo and payment methods of MainActivity's channel and checks the resulting files
 * and answers. Photos are JPEGs of seeded random noise, which keeps them large and each run the
 * same. Payment runs DrewActivity by hand and feeds its result back to MainActivity, so the
 * outcome can be seen reaching the pending Answer.
 */
package com.example.butterfly

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.os.Looper
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.random.Random

/** Photos and payment through MainActivity's channel. */
@RunWith(RobolectricTestRunner::class)
class PhotosAndPaymentTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun call(method: String, vararg arguments: Pair<String, String>) = Answer().also {
        activity.flutterEngine.dartExecutor.invokeMethod(MainActivity.CHANNEL, method, mapOf(*arguments), it)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun photo(width: Int, height: Int) = File.createTempFile("photo", ".jpg").also { file ->
        val random = Random(1)
        // Random colours with alpha forced to 0xFF. Seed 1 gives the same pixels every run, and
        // the noise keeps a 2400 by 1600 JPEG above 250 000 bytes.
        val bitmap = Bitmap.createBitmap(IntArray(width * height) { random.nextInt() or (0xFF shl 24) }, width, height, Bitmap.Config.ARGB_8888)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    }

    /**
     * Decodes only the JPEG header to read width and height.
     */
    private fun bounds(path: String) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(path, it) }.let { it.outWidth to it.outHeight }

    @Test
    fun compressesLargePhotoWithinBounds() {
        val large = photo(2400, 1600)
        assertTrue(large.length() > 250_000)
        val compressed = File(call("@method/compressImage", "path" to large.path).value as String)
        // A 2400 by 1600 photo is expected back as 600 by 400, a quarter per side, in at most 250
        // 000 bytes, and still a JPEG starting FF D8.
        assertTrue(compressed.length() in 1..250_000)
        assertEquals(listOf(0xFF, 0xD8), compressed.readBytes().take(2).map { it.toInt() and 0xFF })
        assertEquals(600 to 400, bounds(compressed.path))
    }

    @Test
    fun turnsPhotoUprightByExifOrientation() {
        val photo = photo(40, 20)
        // EXIF orientation 6 is a quarter turn, so the 40 by 20 image is expected to be rewritten
        // in place as 20 by 40.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        call("@method/correctOrientation", "path" to photo.path)
        assertEquals(20 to 40, bounds(photo.path))
    }

    @Test
    fun paymentOutcomeGoesBackToDart() {
        // With nothing queued through answerNextWith, the outcome is expected as "failed".
        // Completed and Canceled are expected as "success" and "canceled".
        for ((set, path) in listOf(null to "failed", PaymentSheetResult.Completed.INSTANCE to "success", PaymentSheetResult.Canceled.INSTANCE to "canceled")) {
            set?.let { PaymentSheet.answerNextWith(it) }
            val answer = call("@method/addPaymentMethod", "setupIntentSecret" to "seti_secret")
            // The started intent must carry the secret under "setupIntentSecret".
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals("seti_secret", started.intent.getStringExtra("setupIntentSecret"))
            val drew = Robolectric.buildActivity(DrewActivity::class.java, started.intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // DrewActivity is expected to finish itself once the looper has run.
            assertTrue(drew.isFinishing)
            // receiveResult calls onActivityResult, which answers with PaymentResultHolder's
            // value.
            shadowOf(activity).receiveResult(started.intent, shadowOf(drew).resultCode, shadowOf(drew).resultIntent)
            assertEquals(path, answer.value)
        }
    }

    @Test
    fun paymentNeedsSetupIntentSecret() {
        // The holder is static and shared across tests, so it is cleared first. Finding it still
        // null afterwards shows nothing was written.
        PaymentResultHolder.setPath(null)
        // Without the "setupIntentSecret" extra, creating DrewActivity throws
        // NullPointerException.
        assertThrows(NullPointerException::class.java) { Robolectric.buildActivity(DrewActivity::class.java).create() }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(PaymentResultHolder.getPath())
    }
}
