package com.google.android.datatransport.cct.f;

import java.util.List;

public abstract class j_2 {
    public static j_2 a(List<m_2> list) {
        return new d_2(list);
    }

    public static d.b.d.c.a b() {
        d.b.d.c.i.d_2 builder = new d.b.d.c.i.d_2();
        builder.f(b_2.a_4);
        builder.g(true);
        return builder.e();
    }

    public abstract List<m_2> c();
}
