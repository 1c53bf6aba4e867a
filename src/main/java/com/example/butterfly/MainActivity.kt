package com.example.butterfly

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** The launcher activity: it joins the native handlers to their method channels. */
class MainActivity : FlutterActivity() {
    private lateinit var geolocationHandler: GeolocationHandler

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        geolocationHandler = GeolocationHandler(flutterEngine, this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        geolocationHandler.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
