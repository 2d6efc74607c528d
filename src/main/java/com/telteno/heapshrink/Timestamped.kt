/*
 * Pairs a value with a nanosecond timestamp; subtracting two of them gives a delta from which a
 * per-second rate follows.
 */
package com.telteno.heapshrink

import java.util.concurrent.TimeUnit

data class Timestamped(val value: Long, val nanoTime: Long = System.nanoTime()) {

    constructor(value: Long, time: Long, timeUnit: TimeUnit) :
        this(value, timeUnit.toNanos(time))

    operator fun minus(that: Timestamped): Timestamped =
        Timestamped(this.value - that.value, this.nanoTime - that.nanoTime)

    /**
     * 1,000,000 bytes over 500,000,000 ns gives 2,000,000 per second.
     */
    val velocity: Long
        get() = value * TimeUnit.SECONDS.toNanos(1) / nanoTime
}
