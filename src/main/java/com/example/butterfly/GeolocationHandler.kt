/*
 * Connects a Flutter method channel to Android location services. Dart calls go to
 * handleMethodCall, which can start a fused-location fix, return a map of the current location
 * settings, or ask for fine-location permission. A fix is not returned in the call's reply. It is
 * pushed to Dart later as an "onLocationUpdate" call carrying latitude and longitude, and the
 * first fix removes the updates again. Permission answers are handled in
 * onRequestPermissionsResult, which replies to the result kept in pendingResult for request code
 * 33. isTrackingActive is shared by the callback, startLocationUpdates and the code 34 branch, and
 * decides whether a fix stops the updates.
 */
package com.example.butterfly

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class GeolocationHandler(flutterEngine: FlutterEngine, private val activity: MainActivity) {
    private var lastLocation: Location? = null
    /**
     * Set to true whenever updates are requested, and cleared by stopLocationUpdates once the
     * first fix arrives.
     */
    private var isTrackingActive = false
    private val locationRequest: LocationRequest
    private var fusedLocationClient: FusedLocationProviderClient? = null
    val channel: MethodChannel
    private val locationCallback: LocationCallback
    /**
     * Holds the Dart reply for requestPreciseAccuracy until the permission dialog answers, because
     * the reply cannot be sent inside handleMethodCall in that case.
     */
    private var pendingResult : MethodChannel.Result? = null

    init {
        // Created before configureLocationRequest runs, because that method changes this object's
        // fields in place.
        locationRequest = LocationRequest.create()
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.dropmobility.development/DropMobilityNativeGeolocation")
        channel.setMethodCallHandler { call, result -> handleMethodCall(call, result ) }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
        configureLocationRequest()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                val locations = locationResult.locations
                // An empty batch sends nothing to Dart and leaves the updates running.
                if (!locations.isEmpty()) {
                    // Only the first location of a batch is used. If a batch holds several, the
                    // rest are dropped.
                    val location = locations.first()
                    lastLocation = location

                    // first time callback -> stop updates
                    if (isTrackingActive) {
                        // Removing the updates here makes each getCurrentPosition call a one-shot
                        // request that yields a single onLocationUpdate.
                        stopLocationUpdates()
                    }

                    // The map holds only latitude and longitude. Other fields of the Location
                    // object are not sent.
                    val locationData = HashMap<String, Any>()
                    locationData["latitude"] = location.latitude
                    locationData["longitude"] = location.longitude

                    // Ensure a method channel is called on the main thread
                    Handler(Looper.getMainLooper()).post {
                        // Sent without a result callback, so Dart's reply or failure is not
                        // observed here.
                        channel.invokeMethod("onLocationUpdate", locationData)
                    }
                }
            }
        }
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Method names must match exactly. Any other name falls through to notImplemented.
        if (call.method == "@method/getCurrentPosition") {
            startLocationUpdates(result)
        } else if (call.method == "@method/getLocationSettings") {
            val isEnabled = isLocationEnabled()
            val accuracy = getLocationAccuracy()
            val permission = getBackgroundLocationPermission()
            // Accuracy is sent as the enum ordinal, so reordering LocationAccuracy changes the
            // number Dart receives.
            val locationSettings: HashMap<String, Any> = hashMapOf( "isEnabled" to isEnabled, "accuracy" to accuracy.ordinal)
            when(permission){
                // Fine or coarse permission alone is enough for 5. For example, coarse only gives
                // WHILE_USING, which maps to 5. No location permission gives NEVER, which maps to
                // 4.
                BackgroundLocationPermission.ALWAYS, BackgroundLocationPermission.WHILE_USING -> locationSettings["status"] = 5
                else -> locationSettings["status"] = 4
            }
            result.success(locationSettings)
        }else if (call.method == "@method/requestPreciseAccuracy") {
            pendingResult = result // Save the result object to respond after onRequestPermissionsResult
            requestLocationPermission()
        } else {
            result.notImplemented()
        }
    }

    // MARK: - Setup
    private fun configureLocationRequest() {
        locationRequest.interval = (10 * 1000).toLong() // 10 seconds
        locationRequest.fastestInterval = (5 * 1000).toLong() // 5 seconds
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    // MARK: - Location Permissions and Accuracy
    private fun getLocationAccuracy(): LocationAccuracy {
        // Check if the device has fine or coarse location permissions
        val fineLocationPermission = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(activity,  Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseLocationPermission = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Fine is checked first, so a device with both permissions reports PRECISE.
        return when {
            fineLocationPermission -> {
                LocationAccuracy.PRECISE
            }
            coarseLocationPermission -> {
                LocationAccuracy.REDUCED
            }
            else -> {
                // No permissions granted, default to unknown
                LocationAccuracy.UNKNOWN
            }
        }
    }

    private fun getBackgroundLocationPermission(): BackgroundLocationPermission {
        // Check if the device has background location permission
        val backgroundLocationPermission = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(activity,  Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val fineLocationPermission = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(activity,  Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseLocationPermission = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
        return when {
            // Background permission counts only when fine or coarse is also granted. Background
            // alone gives NEVER.
            fineLocationPermission || coarseLocationPermission -> {
                if(backgroundLocationPermission){
                    BackgroundLocationPermission.ALWAYS
                } else{
                    BackgroundLocationPermission.WHILE_USING
                }
            }
            else -> {
                BackgroundLocationPermission.NEVER
            }
        }
    }

    private fun isLocationEnabled(): Boolean {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // Returns true if either provider is on. It returns false only when GPS and network are
        // both off.
        return gpsEnabled || networkEnabled
    }

    private fun requestLocationPermission(){
        val currentAccuracy = getLocationAccuracy()
        when (currentAccuracy){
            // UNKNOWN means no location permission at all. It is answered at once, without a
            // prompt, just like PRECISE.
            LocationAccuracy.PRECISE, LocationAccuracy.UNKNOWN -> {
                // precise or unknown accuracy is reported back right away
                val result = this.pendingResult ?: return
                // If no pending result is stored, nothing is replied.
                return result.success(currentAccuracy.ordinal)
            }
            LocationAccuracy.REDUCED -> {
                // Request code 33 must match the branch in onRequestPermissionsResult, or the
                // pending result never gets its answer.
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    33) // Result is sent in onRequestPermissionsResult
            }
        }
    }

    // MARK: - Location
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates(result: MethodChannel.Result) {
        // Services are checked before permission. With both missing, Dart receives
        // LOCATION_SERVICES_DISABLED.
        if (!isLocationEnabled()) {
            result.error("LOCATION_SERVICES_DISABLED",
                "Location services are disabled", "")
            return
        }
        val backgroundLocationPermission = getBackgroundLocationPermission()
        // Rejects only NEVER, which is the one remaining value getBackgroundLocationPermission can
        // return.
        if (backgroundLocationPermission != BackgroundLocationPermission.ALWAYS &&
            backgroundLocationPermission != BackgroundLocationPermission.WHILE_USING){
            result.error("LOCATION_PERMISSION_NOT_GRANTED",
                "Denied location permission status", "")
        } else {
            // Start location updates if permission is granted
            isTrackingActive = true
            fusedLocationClient?.requestLocationUpdates(locationRequest,  locationCallback, Looper.getMainLooper())
            // Replies as soon as updates are requested. The position itself arrives later through
            // onLocationUpdate, not in this result.
            result.success(null)
        }
    }

    // MARK: - Dialogs
    private fun showDialog(title: String, message: String,
                           positiveButtonMessage: String = "",
                           positiveAction: DialogInterface.OnClickListener? = null) {
        // A positive button is added only when both its text and its action are given, so the
        // defaults produce a dialog with a message only.
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        if (positiveButtonMessage.isNotEmpty() && positiveAction != null){
            builder.setPositiveButton(positiveButtonMessage, positiveAction)
        }
        // An empty title leaves the dialog without a title bar.
        if (title.isNotEmpty()) {
            builder.setTitle(title)
        }
        builder.create().show()
    }

    // --- Common ---
    private fun stopLocationUpdates() {
        // The flag is cleared first. A callback that still arrives after this skips the stop but
        // still posts its location to Dart.
        isTrackingActive = false
        fusedLocationClient?.removeLocationUpdates(locationCallback)
    }

    // MARK: - Permission Handling
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Request codes other than 33 and 34 are ignored.
        when (requestCode) {
            // precise location request
            33 -> {
                // Only the first entry is read, because requestLocationPermission asks for fine
                // location alone. A cancelled request has none.
                val accuracy = if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    LocationAccuracy.PRECISE
                } else {
                    LocationAccuracy.REDUCED
                }
                // With no stored result, the answer is dropped.
                val result = this.pendingResult ?: return
                result.success(accuracy.ordinal)
            }
            // location tracking request
            34 -> {
                // A grant starts updates the same way startLocationUpdates does, but no
                // method-channel reply is sent. The fix reaches Dart only through
                // onLocationUpdate.
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    isTrackingActive = true
                    fusedLocationClient?.requestLocationUpdates(locationRequest,
                        locationCallback, Looper.getMainLooper())
                } else {
                    // The dialog is built without a button, so it shows only the message.
                    showDialog("Location permission denied", "Location permission was denied. Unable to track location.") // Handle the case where the permission is denied
                }
            }
        }
    }
}
