/*
 * Checks the two Flux operators that turn timestamped heap readings into rates: per-second
 * velocity between neighbouring readings, and a moving average over sliding windows.
 */
package com.telteno.heapshrink

import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import reactor.core.publisher.Flux

class RatesTest {

    @Test
    fun `velocity per second of each pair, without rejected deltas or ones with no elapsed time`() {
        val rates = Flux.just(
            Timestamped(0, 0, TimeUnit.SECONDS),
            Timestamped(1_000_000, 500, TimeUnit.MILLISECONDS),
            Timestamped(500_000, 1, TimeUnit.SECONDS), // rejected: negative
            Timestamped(700_000, 1, TimeUnit.SECONDS), // dropped: no elapsed time
            Timestamped(1_000_000, 3, TimeUnit.SECONDS)
        ).mapToVelocityPerSecond { it.value >= 0 }.collectList().block()
        // Deltas: 1,000,000 in 0.5 s gives 2,000,000/s; then -500,000 fails the predicate; then
        // +200,000 in 0 s is skipped; then 1,000,000 minus 700,000 over 2 s gives 150,000/s.
        assertEquals(listOf(2_000_000L, 150_000L), rates)
    }

    @Test
    fun `moving average of each full sliding window`() {
        // A finite Flux also ends with the shorter windows left at completion: only full ones count.
        val averages = Flux.just(1L, 2L, 3L, 4L, 6L).movingAverage(3).take(3).collectList().block()
        // The windows 1,2,3 and 2,3,4 and 3,4,6 average to 2, 3 and 13/3, and the last comes out
        // as 4.
        assertEquals(listOf(2L, 3L, 4L), averages)
    }
}
