package com.google.android.datatransport.cct.f;

/** A log request of a batch. */
public final class m_2 {
}
