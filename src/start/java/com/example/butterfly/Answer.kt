/*
 * Records only the latest answer. text stays null until one of the three methods runs, which is
 * what callers poll on. notImplemented sets neither value nor errorCode.
 */
package com.example.butterfly

import io.flutter.plugin.common.MethodChannel

/** What the Dart side got back for one call: success, error or notImplemented. */
class Answer : MethodChannel.Result {
    var text: String? = null
    var value: Any? = null
    var errorCode: String? = null

    override fun success(result: Any?) {
        value = result
        text = "success: $result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        text = "error $errorCode: $errorMessage"
    }

    override fun notImplemented() {
        text = "notImplemented"
    }
}
