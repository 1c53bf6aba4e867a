/*
 * Keeps the exact list passed in and returns that same list, not a copy, from c().
 */
package com.google.android.datatransport.cct.f;

import java.util.List;

/** The batch value behind j_2.a: it holds the log requests it was made with. */
final class d_2 extends j_2 {
    private final List<m_2> logRequests;

    d_2(List<m_2> logRequests) {
        this.logRequests = logRequests;
    }

    @Override
    public List<m_2> c() {
        return logRequests;
    }
}
