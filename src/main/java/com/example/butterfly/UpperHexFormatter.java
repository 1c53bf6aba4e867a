package com.example.butterfly;

import h.e0.c.l_2;
import h.e0.d.n;
import h.e0.d.o;

import java.util.Arrays;

public final class UpperHexFormatter extends o implements l_2 {
    public static final UpperHexFormatter INSTANCE = new UpperHexFormatter();

    public UpperHexFormatter() {
        super(1);
    }

    public final CharSequence format3(byte value) {
        h.e0.d.e0 stringCompanion = h.e0.d.e0.a;
        String format = String.format("%02X", Arrays.copyOf(new Object[]{Integer.valueOf(value & 255)}, 1));
        n.d(format, "format(format, *args)");
        return format;
    }

    @Override
    public Object invoke(Object arg) {
        return format3(((Number) arg).byteValue());
    }
}
