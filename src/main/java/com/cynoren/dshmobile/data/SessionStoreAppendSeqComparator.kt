/*
 * Orders session event envelopes by their seq values, smallest first, through compareValues.
 */
package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.session.SessionEventEnvelope

internal class SessionStoreAppendSeqComparator : Comparator<SessionEventEnvelope> {
    override fun compare(o1: SessionEventEnvelope, o2: SessionEventEnvelope): Int = compareValues(o1.seq, o2.seq)
}
