/*
 * Checks that the batch made from a list returns that same list. It also checks that encoding the
 * batch gives a "logRequest" array holding one empty object for each request.
 */
package com.google.android.datatransport.cct.f

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogBatchTest {
    @Test
    fun batchGivesBackItsRequestsAndEncodesThemAsJson() {
        val requests = listOf(m_2(), m_2())
        val batch = j_2.a(requests)
        assertSame(requests, batch.c())
        assertEquals("{\"logRequest\":[{},{}]}", j_2.b().encode(batch))
    }
}
