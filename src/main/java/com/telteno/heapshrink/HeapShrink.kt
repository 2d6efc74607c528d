/*
 * Samples heap usage on a timer and requests a garbage collection when the smoothed allocation
 * rate falls well below its peak. Committed and used heap growth become bytes-per-second rates,
 * which are merged and averaged; init subscribes to that stream and destroy disposes of it. The
 * subscriber updates rate fields that JMX clients can read, and partly tune, while sampling runs.
 */
package com.telteno.heapshrink

import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.lang.management.MemoryUsage
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import kotlin.math.max
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Configuration
import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedMetric
import org.springframework.jmx.export.annotation.ManagedResource
import reactor.core.Disposable
import reactor.core.publisher.Flux
import reactor.kotlin.core.publisher.toMono

@Configuration
@ManagedResource
class HeapShrink(private val memoryBean: MemoryMXBean = ManagementFactory.getMemoryMXBean()) {

    /**
     * Volatile because JMX setters and the sampling thread share these fields; system properties
     * override the defaults at startup.
     */
    @Volatile
    @get:ManagedAttribute
    @set:ManagedAttribute
    @set:Value("#{systemProperties['heapShrink.minimumAllocationRate'] ?: 2097152}")
    var minimumAllocationRate: Long = 2 * 1024 * 1024 // default 2 mb

    @Volatile
    @get:ManagedAttribute
    @set:ManagedAttribute
    @set:Value("#{systemProperties['heapShrink.allocationRateRatioToShrink'] ?: 2}")
    var allocationRateRatioToShrink: Int = 2

    @Volatile
    @get:ManagedAttribute
    @set:ManagedAttribute
    @set:Value("#{systemProperties['heapShrink.throttlingTime'] ?: 600000}")
    var throttlingTime: Long = TimeUnit.MINUTES.toMillis(10) // default 10 mins

    /**
     * Read only in init, when the pipelines are built, so later changes do nothing.
     */
    @get:ManagedAttribute
    @set:Value("#{systemProperties['heapShrink.pollingInterval'] ?: 500}")
    var pollingInterval: Long = 500 // default 500 ms

    @get:ManagedAttribute
    @set:Value("#{systemProperties['heapShrink.movingAverageDataPoints'] ?: 20}")
    var movingAverageDataPoints: Int = 20

    @Volatile
    @get:ManagedMetric(unit = "bytes/sec")
    var maxAllocationRate: Long = 0

    @Volatile
    @get:ManagedMetric(unit = "bytes/sec")
    var currentAllocationRate: Long = 0L

    @Volatile
    @get:ManagedAttribute
    var lastShrinkTime: Long = 0L

    private lateinit var sampling: Disposable

    @PostConstruct
    fun init() {
        sampling = averageAllocationRate().subscribe {
            // Setting minimum allocation rate, so current maximum could eventually recover to stable value but not for spike
            currentAllocationRate = max(it, minimumAllocationRate)
            // With a peak of 10 MB/s and a ratio of 2, a shrink is considered once the rate is at
            // most 5 MB/s.
            if (maxAllocationRate < currentAllocationRate) {
                maxAllocationRate = currentAllocationRate
            }
            else if (currentAllocationRate <= maxAllocationRate / allocationRateRatioToShrink) {
                val usage = getHeapUsage()
                val now = System.currentTimeMillis()
                usage.takeIf {
                        // Needs committed heap above its initial size and the throttling period
                        // elapsed; a lastShrinkTime of 0 lets the first one through.
                        it.committed > it.init && now - lastShrinkTime > throttlingTime
                }
                    ?.run {
                        lastShrinkTime = now
                        memoryBean.gc()
                        // Resetting the peak makes the next shrink wait for a new drop from this
                        // rate.
                        maxAllocationRate = currentAllocationRate
                    }
            }
        }
    }

    @PreDestroy
    fun destroy() = sampling.dispose()

    /**
     * Each window mixes samples from both sources in arrival order.
     */
    private fun averageAllocationRate(): Flux<Long> =
        committedHeapGrowth().mergeWith(usedHeapGrowth())
            .movingAverage(movingAverageDataPoints)

    /**
     * The first point is the initial heap size stamped when this method runs, so the first delta
     * is growth since startup.
     */
    private fun committedHeapGrowth(): Flux<Long> =
        Timestamped(getHeapUsage().init).toMono()
            .concatWith(
                Flux.interval(Duration.ofMillis(pollingInterval))
                    .map { Timestamped(getHeapUsage().committed) }
            ).mapToVelocityPerSecond { it.value > 0 }

    /**
     * Negative deltas, such as those after a collection, are dropped.
     */
    private fun usedHeapGrowth(): Flux<Long> =
        Flux.interval(Duration.ofMillis(pollingInterval))
            .map { Timestamped(getHeapUsage().used) }
            .mapToVelocityPerSecond { it.value >= 0 }

    private fun getHeapUsage(): MemoryUsage {
        return memoryBean.heapMemoryUsage
    }
}
