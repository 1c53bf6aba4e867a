/*
 * Drives the geolocation channel of a Robolectric-built MainActivity. Between calls the test
 * changes permissions and provider switches through shadows, then checks each answer. call idles
 * the main looper once: handlers that answer at once are seen at once, while a handler waiting on
 * a permission result leaves the Answer empty until that result is delivered.
 */
package com.example.butterfly

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The geolocation channel of MainActivity, called as the Dart side calls it. */
@RunWith(RobolectricTestRunner::class)
class GeolocationTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh activity, engine and
     * handler.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /**
     * on sends the call to another activity's engine, which the precise-accuracy loop needs.
     */
    private fun call(method: String, on: MainActivity = activity) = Answer().also {
        on.flutterEngine.dartExecutor.invokeMethod(GEOLOCATION, method, null, it)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Turning both providers off makes isEnabled false and makes getCurrentPosition fail with
     * LOCATION_SERVICES_DISABLED below.
     */
    private fun providersOff() = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .forEach { shadowOf(locationManager).setProviderEnabled(it, false) }

    @Test
    fun settingsFollowProvidersAndPermissions() {
        grant(ACCESS_FINE_LOCATION)
        // isEnabled follows the providers, while accuracy and status follow the permissions held.
        // Fine location alone gives 0 and 5, nothing held gives 2 and 4, and coarse alone gives 1
        // and 5.
        assertEquals(mapOf("isEnabled" to true, "accuracy" to 0, "status" to 5), call("@method/getLocationSettings").value)
        shadowOf(activity.application).denyPermissions(ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The network provider alone is enough for isEnabled to be true.
        assertEquals(mapOf("isEnabled" to true, "accuracy" to 2, "status" to 4), call("@method/getLocationSettings").value)
        providersOff()
        grant(ACCESS_COARSE_LOCATION)
        assertEquals(mapOf("isEnabled" to false, "accuracy" to 1, "status" to 5), call("@method/getLocationSettings").value)
    }

    @Test
    fun currentPositionSendsOneFixThenStops() {
        grant(ACCESS_FINE_LOCATION)
        // The call answers null at once; the position arrives later as a separate message to Dart.
        assertEquals("success: null", call("@method/getCurrentPosition").text)
        // Exactly one GPS request is expected, at a 10-second interval.
        assertEquals(10_000L, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 13.75; longitude = 100.5; time = 1 }
        // The simulated fix reaches the listener only after the main looper runs.
        shadowOf(locationManager).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        val sent = activity.flutterEngine.dartExecutor.received(GEOLOCATION).single()
        assertEquals("onLocationUpdate", sent.method)
        // Only latitude and longitude are sent; the fix's time and provider are left out.
        assertEquals(mapOf("latitude" to 13.75, "longitude" to 100.5), sent.arguments)
        // The listener is removed after the first fix, so later fixes send nothing.
        assertTrue(shadowOf(locationManager).locationUpdateListeners.isEmpty())
    }

    @Test
    fun currentPositionNeedsProvidersThenPermission() {
        // With providers on by default and no permission, the permission error is given. With fine
        // location granted and providers off, the services error is given instead.
        assertEquals("LOCATION_PERMISSION_NOT_GRANTED", call("@method/getCurrentPosition").errorCode)
        providersOff()
        grant(ACCESS_FINE_LOCATION)
        assertEquals("LOCATION_SERVICES_DISABLED", call("@method/getCurrentPosition").errorCode)
    }

    @Test
    fun preciseAccuracyIsAskedForWithReducedOnly() {
        grant(ACCESS_FINE_LOCATION)
        // If fine location is already held, the call answers 0 without asking.
        assertEquals(0, call("@method/requestPreciseAccuracy").value)
        shadowOf(activity.application).denyPermissions(ACCESS_FINE_LOCATION)
        grant(ACCESS_COARSE_LOCATION)
        // No results: the request was cancelled.
        for ((grantResults, accuracy) in listOf(intArrayOf(PackageManager.PERMISSION_GRANTED) to 0,
                intArrayOf(PackageManager.PERMISSION_DENIED) to 1, intArrayOf() to 1)) {
            // A new activity each time: Android answers a second request that overlaps the first with no results.
            val asking = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // With only coarse location held, the call waits for the permission dialog, so nothing
            // is answered yet.
            val answer = call("@method/requestPreciseAccuracy", asking)
            assertNull(answer.text)
            val request = shadowOf(asking).lastRequestedPermission
            // The request must use code 33 and ask for fine location only. Feeding it back
            // completes the pending answer: granted gives 0, while denied or empty gives 1.
            assertEquals(33, request.requestCode)
            assertEquals(listOf(ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
            asking.onRequestPermissionsResult(33, request.requestedPermissions, grantResults)
            assertEquals(accuracy, answer.value)
        }
        // A method the handler does not know answers notImplemented.
        assertEquals("notImplemented", call("@method/unknown").text)
    }
}
