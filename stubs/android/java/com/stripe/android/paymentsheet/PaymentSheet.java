// Stand-in for Stripe's PaymentSheet (a billing service): no payment service is reached here, so a
// presented sheet answers Failed, after the call, on the main looper. Only a test's own call to
// answerNextWith sets another answer, for the next sheet alone.
package com.stripe.android.paymentsheet;

import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;

public final class PaymentSheet {
    private static PaymentSheetResult nextAnswer;
    private final PaymentSheetResultCallback callback;

    public PaymentSheet(ComponentActivity activity, PaymentSheetResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Unlike Stripe's, the activity, secret and configuration go unused and no sheet is shown;
     * only the answer is posted.
     */
    public void presentWithSetupIntent(String setupIntentClientSecret, Configuration configuration) {
        PaymentSheetResult answer = nextAnswer != null ? nextAnswer
                : new PaymentSheetResult.Failed(new IllegalStateException("No payment service here"));
        nextAnswer = null;
        new Handler(Looper.getMainLooper()).post(() -> callback.onPaymentSheetResult(answer));
    }

    public static void answerNextWith(PaymentSheetResult answer) {
        nextAnswer = answer;
    }

    public static final class Configuration {
        public final String merchantDisplayName;

        public Configuration(String merchantDisplayName) {
            this.merchantDisplayName = merchantDisplayName;
        }
    }
}
