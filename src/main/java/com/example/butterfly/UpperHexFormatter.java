/*
 * Turns a byte into two uppercase hex digits for log output and the hex fields built with
 * joinToString; masking with 255 prints negative values unsigned, so -1 gives FF.
 */
package com.example.butterfly;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Arrays;

public final class UpperHexFormatter extends Lambda implements Function1 {
    public static final UpperHexFormatter INSTANCE = new UpperHexFormatter();

    public UpperHexFormatter() {
        super(1);
    }

    public final CharSequence format(byte value) {
        String format = String.format("%02X", Arrays.copyOf(new Object[]{Integer.valueOf(value & 255)}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
        return format;
    }

    @Override
    public Object invoke(Object arg) {
        // Narrows any Number argument to a byte before formatting.
        return format(((Number) arg).byteValue());
    }
}
