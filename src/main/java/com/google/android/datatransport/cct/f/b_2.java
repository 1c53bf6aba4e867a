/*
 * Registers two Firebase encoders. A d_2 batch writes its c() list under "logRequest", and each
 * m_2 adds no fields, so two requests encode as [{},{}]. a_4 is one shared instance of this
 * configurator.
 */
package com.google.android.datatransport.cct.f;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.config.Configurator;
import com.google.firebase.encoders.config.EncoderConfig;

/** Encoder configuration of a log batch: its list under "logRequest", and its log requests. */
public final class b_2 implements Configurator {
    public static final Configurator a_4 = new b_2();

    @Override
    public void configure(EncoderConfig<?> config) {
        config.registerEncoder(d_2.class, (ObjectEncoder<d_2>) (batch, context) -> context.add("logRequest", batch.c()));
        config.registerEncoder(m_2.class, (ObjectEncoder<m_2>) (logRequest, context) -> { });
    }
}
