package com.example.butterfly

import android.Manifest
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
    }

    private fun call(dart: io.flutter.embedding.engine.dart.DartExecutor, channel: String, method: String, arguments: Any?) {
        val answer = Answer()
        dart.invokeMethod(channel, method, arguments, answer)
        shadowOf(Looper.getMainLooper()).idle()
        println("$method -> ${answer.text}")
    }
}
