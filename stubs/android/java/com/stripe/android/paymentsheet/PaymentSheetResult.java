// Stand-in for Stripe's PaymentSheetResult: Completed, Canceled or Failed with its error.
package com.stripe.android.paymentsheet;

public abstract class PaymentSheetResult {
    public static final class Completed extends PaymentSheetResult {
        public static final Completed INSTANCE = new Completed();
    }

    public static final class Canceled extends PaymentSheetResult {
        public static final Canceled INSTANCE = new Canceled();
    }

    public static final class Failed extends PaymentSheetResult {
        public final Throwable error;

        public Failed(Throwable error) {
            this.error = error;
        }

        /**
         * Stripe's data class prints Failed(error=…); this stub prints Failed(…) instead.
         */
        @Override
        public String toString() {
            return "Failed(" + error + ")";
        }
    }
}
