/*
 * Abstract type exposing a list of m_2 values, with a factory that constructs d_2 from a list and
 * a builder of a JSON DataEncoder configured with b_2.a_4 that skips null values.
 */
package com.google.android.datatransport.cct.f;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import java.util.List;

public abstract class j_2 {
    public static j_2 a(List<m_2> list) {
        return new d_2(list);
    }

    public static DataEncoder b() {
        JsonDataEncoderBuilder builder = new JsonDataEncoderBuilder();
        builder.configureWith(b_2.a_4);
        builder.ignoreNullValues(true);
        return builder.build();
    }

    public abstract List<m_2> c();
}
