/*
 * Turns timestamped samples into per-second rates from adjacent-pair differences, and smooths a
 * rate stream with a sliding-window average.
 */
@file:JvmName("HeapShrinkKt")

package com.telteno.heapshrink

import reactor.core.publisher.Flux
import reactor.kotlin.core.publisher.toMono

fun Flux<Timestamped>.mapToVelocityPerSecond(deltaFilter: (Timestamped) -> Boolean = { true }): Flux<Long> =
    this.buffer(2, 1)
        .filter { it.size == 2 }
        .map { it[1].minus(it[0]) }
        .filter(deltaFilter)
        .filter { it.nanoTime > 0 }
        .map { it.velocity }


fun Flux<Long>.movingAverage(dataPoints: Int): Flux<Long> {
    // Windows of dataPoints elements overlap and advance by one element.
    return this.buffer(dataPoints, 1).flatMap {
        it.average().toLong().toMono()
    }
}
