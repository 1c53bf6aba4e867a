/*
 * Shows the Stripe PaymentSheet to save a payment method against the setup intent secret passed in
 * the launching Intent. It records the outcome through PaymentResultHolder and closes itself once
 * the sheet reports back.
 */
package com.example.butterfly;

import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;

import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;

import kotlin.jvm.internal.Intrinsics;

public final class DrewActivity extends ComponentActivity {

    /**
     * Maps Completed, Canceled and Failed to the path strings "success", "canceled" and "failed".
     * Any other result leaves the path unchanged, but it is still logged and the activity always
     * finishes.
     */
    private static final void handlePaymentResult(DrewActivity activity, PaymentSheetResult paymentSheetResult) {
        if (paymentSheetResult instanceof PaymentSheetResult.Completed) {
            PaymentResultHolder.setPath("success");
            Log.d("addPMSuccess", "Add PM Success");
        } else if (paymentSheetResult instanceof PaymentSheetResult.Canceled) {
            PaymentResultHolder.setPath("canceled");
            Log.d("addPMCancelled", "Add PM Cancelled");
        } else if (paymentSheetResult instanceof PaymentSheetResult.Failed) {
            PaymentResultHolder.setPath("failed");
            Log.d("addPMFailed", "Add PM Failed");
        }

        Log.d("payment sheet result", paymentSheetResult.toString());

        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        Bundle extras = getIntent().getExtras();
        String setupIntentSecret = extras == null ? null : extras.getString("setupIntentSecret");
        // Throws NullPointerException when the extras or the setupIntentSecret entry are missing,
        // before any sheet is created.
        Intrinsics.checkNotNull(setupIntentSecret);

        // The callback passes this activity along with the result, so handlePaymentResult can
        // finish it.
        PaymentSheet paymentSheet =
                new PaymentSheet(this,
                        (paymentSheetResult) -> handlePaymentResult(this, paymentSheetResult));
        paymentSheet.presentWithSetupIntent(setupIntentSecret, new PaymentSheet.Configuration("Example Rides"));
    }
}
