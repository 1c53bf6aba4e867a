package com.example.butterfly

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import simulated.SimulatedLock
import java.time.Duration

const val GEOLOCATION = "com.dropmobility.development/DropMobilityNativeGeolocation"

/**
 * The start: Android (Robolectric, with the stand-ins of stubs/) launches MainActivity, then this
 * plays the Dart side, one call on each channel, and prints the answers. The README's start command
 * runs it; the test command does not.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val dart = activity.flutterEngine.dartExecutor

        call(dart, GEOLOCATION, "@method/getLocationSettings", null)

        BluetoothAdapter.getDefaultAdapter().enable()
        SimulatedLock("AA:BB:CC:DD:EE:01", "lianlu", "00112233445566778899aabbccddeeff")
        call(dart, MainActivity.CHANNEL, "@method/pairingConnect", mapOf("type" to "lianlu"))
    }

    private fun call(dart: io.flutter.embedding.engine.dart.DartExecutor, channel: String, method: String, arguments: Any?) {
        val answer = Answer()
        dart.invokeMethod(channel, method, arguments, answer)
        while (answer.text == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        println("$method -> ${answer.text}")
    }
}
