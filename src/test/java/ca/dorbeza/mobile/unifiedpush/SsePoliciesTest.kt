/*
 * Unit tests of the pure SSE policy objects, run without Robolectric. They cover zero-reader
 * recovery, which entry paths may start the service, and the backoff plan after an unexpected
 * exit.
 */
package ca.dorbeza.mobile.unifiedpush

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SsePoliciesTest {
    /**
     * Fixes the third argument to true, the two thresholds to 5_000 and 30_000, and now to 10_000,
     * so each case below varies one input.
     */
    private fun zeroReader(
        state: SseState,
        readers: Int = 0,
        enteredAt: Long = 1_000,
        nextRetryAt: Long? = null,
        lastByteAt: Long = 1_000,
        now: Long = 10_000,
    ) = SseZeroReaderRecoveryPolicy.shouldRecover(state, readers, true, enteredAt, nextRetryAt, lastByteAt, now, 5_000, 30_000)

    @Test
    fun zeroReaderRecovery() {
        assertFalse(zeroReader(SseState.CONNECTED, readers = 1, lastByteAt = 0))
        assertFalse(SseZeroReaderRecoveryPolicy.shouldRecover(SseState.BACKOFF, 0, false, 0, null, 0, 1, 1, 1))
        // A nextRetryAt equal to now recovers, and one millisecond later does not. A CONNECTING
        // state entered 5_000 ms ago recovers, while DEGRADED entered 4_999 ms ago does not.
        assertTrue(zeroReader(SseState.BACKOFF, nextRetryAt = 10_000))
        assertFalse(zeroReader(SseState.BACKOFF, nextRetryAt = 10_001))
        assertTrue(zeroReader(SseState.CONNECTING, enteredAt = 5_000))
        assertFalse(zeroReader(SseState.DEGRADED, enteredAt = 5_001))
        assertFalse(zeroReader(SseState.CONNECTING, enteredAt = 0))
        // In CONNECTED, a lastByteAt of 0 recovers, but a byte seen 1_000 ms before now does not;
        // one reader blocks recovery even with lastByteAt 0.
        assertTrue(zeroReader(SseState.CONNECTED, lastByteAt = 0))
        assertFalse(zeroReader(SseState.CONNECTED, lastByteAt = 9_000))
        assertFalse(zeroReader(SseState.FAILED_AUTH))
    }

    @Test
    fun serviceEntry() {
        assertTrue(SseServiceEntryPolicy.allowsAutomatic(SseReconnectSource.HEARTBEAT, SseState.BACKOFF, true, true))
        assertFalse(SseServiceEntryPolicy.allowsAutomatic(SseReconnectSource.USER_START, SseState.BACKOFF, true, true))
        assertFalse(SseServiceEntryPolicy.allowsAutomatic(SseReconnectSource.HEARTBEAT, SseState.FAILED_AUTH, true, true))
        assertFalse(SseServiceEntryPolicy.allowsAutomatic(SseReconnectSource.HEARTBEAT, SseState.BACKOFF, true, false))
        assertTrue(SseServiceEntryPolicy.allowsExplicitRetry(SseState.OFFLINE, activeOnBoot = true, hasStoredUrl = true))
        assertFalse(SseServiceEntryPolicy.allowsExplicitRetry(SseState.FAILED_AUTH, activeOnBoot = true, hasStoredUrl = true))
        assertFalse(SseServiceEntryPolicy.allowsExplicitRetry(SseState.OFFLINE, activeOnBoot = true, hasStoredUrl = false))
        // Equal values pass and unequal ones do not, while a matching -1 is still refused.
        assertTrue(SseServiceEntryPolicy.allowsUserStart(3, 3))
        assertFalse(SseServiceEntryPolicy.allowsUserStart(2, 3))
        assertFalse(SseServiceEntryPolicy.allowsUserStart(-1, -1))
    }

    @Test
    fun unexpectedExitBacksOffUpToTheMaximum() {
        // The expected first value is 1_000 plus 500. The second doubles 2_000 to 4_000, while
        // 40_000 would double to 80_000 and is held at 60_000.
        assertEquals(SseUnexpectedExitPlan(1_500, 4_000), SseUnexpectedExitRecoveryPolicy.plan(1_000, 500, 2_000, 60_000))
        assertEquals(SseUnexpectedExitPlan(1_500, 60_000), SseUnexpectedExitRecoveryPolicy.plan(1_000, 500, 40_000, 60_000))
    }
}
