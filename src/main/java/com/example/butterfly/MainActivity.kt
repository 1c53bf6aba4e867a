/*
 * Routes calls from the Dart side on one method channel to native work. Photo compression, photo
 * rotation and the payment screen are matched by method name alone; the payment call is answered
 * later, when DrewActivity returns. Every other method goes to one of two Bluetooth lock objects,
 * chosen by the call's "type" argument, and runs as a coroutine that answers with whatever the
 * lock method returns. Location calls and permission results belong to GeolocationHandler, which
 * receives the engine and this activity once the engine is configured.
 */
package com.example.butterfly

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

/** The launcher activity: it joins the native handlers to their method channels. */
class MainActivity : FlutterActivity() {
    /**
     * Set in configureFlutterEngine, so it must exist before any permission result arrives.
     */
    private lateinit var geolocationHandler: GeolocationHandler
    /**
     * MainScope runs on the main dispatcher, so lock answers are sent on the main thread.
     */
    private val scope = MainScope()
    private val lianluLock = LianluLockDevice()
    private val sobeleLock = SobeleLockDevice()
    /**
     * Holds the answer pending for the last addPaymentMethod call. A second call made before
     * DrewActivity returns replaces it, and the first call then never gets an answer.
     */
    private var paymentResult: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        geolocationHandler = GeolocationHandler(flutterEngine, this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result -> handleMethodCall(call, result) }
    }

    /**
     * The three non-lock methods are matched first and return, so they need no "type" argument. A
     * missing "path" or "setupIntentSecret" is not checked here, and a missing "path" makes the !!
     * throw.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "@method/compressImage" -> return result.success(ImageUtils.compressImage(call.argument("path")!!).absolutePath)
            "@method/correctOrientation" -> {
                ImageUtils.correctOrientation(File(call.argument<String>("path")!!))
                return result.success(null)
            }
            "@method/addPaymentMethod" -> {
                paymentResult = result
                return startActivityForResult(Intent(this, DrewActivity::class.java)
                    .putExtra("setupIntentSecret", call.argument<String>("setupIntentSecret")), PAYMENT_REQUEST)
            }
        }
        // An absent or unknown type answers notImplemented, whatever the method name is.
        val lock: BasicLockDevice = when (call.argument<String>("type")) {
            "lianlu" -> lianluLock
            "sobele" -> sobeleLock
            else -> return result.notImplemented()
        }
        scope.launch {
            // An absent key becomes an empty string. Only checkStatus, isLocked and unlock pass it
            // on.
            val key = call.argument<String>("key").orEmpty()
            result.success(when (call.method) {
                "@method/connect" -> lock.connect(call.argument<String>("mac")!!)
                "@method/pairingConnect" -> lock.pairingConnect()
                "@method/discover" -> lock.discover(UUID.fromString(call.argument("serviceId")),
                    UUID.fromString(call.argument("writeId")), UUID.fromString(call.argument("notifyId")))
                "@method/disconnect" -> lock.disconnect()
                "@method/checkStatus" -> if (lock is LianluLockDevice) lock.checkStatus(key) else sobeleLock.checkStatus(key)
                "@method/isLocked" -> if (lock is LianluLockDevice) lock.isLocked(key) else sobeleLock.isLocked(key)
                "@method/unlock" -> if (lock is LianluLockDevice) lock.unlock(key) else sobeleLock.unlock(key)
                else -> return@launch result.notImplemented()
            })
        }
    }

    // DrewActivity has finished: its outcome goes back to the Dart side.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The outcome is read from PaymentResultHolder, not from resultCode or data. Other request
        // codes are left to the superclass alone.
        if (requestCode == PAYMENT_REQUEST) paymentResult?.success(PaymentResultHolder.getPath())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        geolocationHandler.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        const val CHANNEL = "com.example.butterfly/native"
        private const val PAYMENT_REQUEST = 1
    }
}
