/*
 * Turns a byte into two lowercase hex digits for joinToString; masking with 255 prints negative
 * values unsigned, so -1 gives ff.
 */
package com.example.butterfly;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Arrays;

public final class LowerHexFormatter extends Lambda implements Function1 {
    public static final LowerHexFormatter INSTANCE = new LowerHexFormatter();

    public LowerHexFormatter() {
        super(1);
    }

    public final CharSequence format(byte value) {
        String format = String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(value & 255)}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
        return format;
    }

    @Override
    public Object invoke(Object arg) {
        // Narrows any Number argument to a byte before formatting.
        return format(((Number) arg).byteValue());
    }
}
