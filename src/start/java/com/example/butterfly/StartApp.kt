/*
 * Runs the app through one call per feature and makes no assertions, so the printed lines are the
 * only result. Calls run one after another. Each waits until it is answered or until 30 seconds of
 * looper time pass, so an unanswered call prints "null" and the run goes on.
 */
package com.example.butterfly

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.media.ExifInterface
import android.os.Looper
import android.os.SystemClock
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import simulated.SimulatedLock
import java.io.File
import java.time.Duration

const val GEOLOCATION = "com.dropmobility.development/DropMobilityNativeGeolocation"

/**
 * The start: Android (Robolectric, with the stand-ins of stubs/) launches MainActivity, then this
 * plays the Dart side, one call for each job of each channel, and prints the answers. The README's
 * start command runs it; the test command does not.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Coarse location is granted first, so the settings call reports with a permission already
        // held.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val dart = activity.flutterEngine.dartExecutor

        call(dart, GEOLOCATION, "@method/getLocationSettings", null)

        BluetoothAdapter.getDefaultAdapter().enable()
        SimulatedLock("AA:BB:CC:DD:EE:01", "lianlu", "00112233445566778899aabbccddeeff")
        call(dart, MainActivity.CHANNEL, "@method/pairingConnect", mapOf("type" to "lianlu"))

        val photo = File.createTempFile("photo", ".jpg")
        // Saves a 2000 by 1500 bitmap at quality 100, then sets EXIF orientation 6 so that
        // correctOrientation has a turn to apply. compressImage runs first, on this same source
        // file.
        photo.outputStream().use { Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        call(dart, MainActivity.CHANNEL, "@method/compressImage", mapOf("path" to photo.path))
        call(dart, MainActivity.CHANNEL, "@method/correctOrientation", mapOf("path" to photo.path))

        call(dart, MainActivity.CHANNEL, "@method/addPaymentMethod", mapOf("setupIntentSecret" to "seti_example")) {
            // Android starts DrewActivity, and hands its result back to MainActivity when it finishes.
            val started = shadowOf(activity).nextStartedActivityForResult
            val drew = Robolectric.buildActivity(DrewActivity::class.java, started.intent).setup().get()
            // Idling lets DrewActivity run its queued work and finish before its result code and
            // intent are read.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).receiveResult(started.intent, shadowOf(drew).resultCode, shadowOf(drew).resultIntent)
        }
    }

    /**
     * The android block runs after the call is sent and before the wait. This lets work the call
     * starts, such as an activity, be driven to its end so the answer can arrive.
     */
    private fun call(dart: DartExecutor, channel: String, method: String, arguments: Any?, android: () -> Unit = {}) {
        val answer = Answer()
        dart.invokeMethod(channel, method, arguments, answer)
        android()
        val deadline = SystemClock.uptimeMillis() + 30_000
        // Robolectric's SystemClock follows the paused main looper, so each idleFor advances the
        // deadline clock. The 30 seconds pass in about 3000 steps without real waiting.
        while (answer.text == null && SystemClock.uptimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        println("$method -> ${answer.text}")
    }
}
