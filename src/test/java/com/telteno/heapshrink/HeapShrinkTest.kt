/*
 * Drives HeapShrink with a scripted MemoryMXBean, so tests control the used heap and count gc()
 * calls without touching the real JVM heap. Each bean starts with 20 ms polling, a 5-point moving
 * average and a 1 MiB/s floor. A 300 ms burst then checks four things: one gc after the burst
 * calms, no second gc within throttlingTime, no gc while committed equals init, and no heap reads
 * once a Spring context closes.
 */
package com.telteno.heapshrink

import java.lang.management.MemoryMXBean
import java.lang.management.MemoryUsage
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Supplier
import javax.management.ObjectName
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/**
 * Checks the deadline only after a failed condition, so a condition that is already true returns
 * at once.
 */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue(System.currentTimeMillis() < end, "condition not met within 10 s")
        Thread.sleep(20)
    }
}

/**
 * Used heap grows by 1 MB at each read while bursting; gc() calls are counted.
 */
private class ScriptedMemory(private val init: Long) : MemoryMXBean {
    /**
     * Volatile because the test thread writes these while the bean's polling thread reads them.
     */
    @Volatile var bursting = false
    @Volatile var used = 0L
    val gcCalls = AtomicInteger()

    fun burstThenCalm() {
        bursting = true
        Thread.sleep(300)
        bursting = false
    }

    override fun getHeapMemoryUsage(): MemoryUsage {
        // Each read during a burst adds 1 MiB, so at 20 ms polling used climbs about 50 MiB/s, far
        // above the 1 MiB/s floor.
        if (bursting) used += 1 shl 20
        // Committed is fixed at 1 GiB and max is -1 (undefined), so the init argument alone
        // decides whether committed exceeds init.
        return MemoryUsage(init, used, 1L shl 30, -1)
    }

    override fun gc() {
        gcCalls.incrementAndGet()
    }

    override fun getNonHeapMemoryUsage() = heapMemoryUsage
    override fun getObjectPendingFinalizationCount() = 0
    override fun isVerbose() = false
    override fun setVerbose(value: Boolean) {}
    override fun getObjectName() = ObjectName("test:type=Memory")
}

class HeapShrinkTest {

    private fun start(memory: ScriptedMemory) = HeapShrink(memory).apply {
        pollingInterval = 20
        movingAverageDataPoints = 5
        minimumAllocationRate = 1 shl 20
        init()
    }

    @Test
    fun `collects after a burst calms, then not again within throttlingTime`() {
        // Init is one byte below the 1 GiB committed size, which leaves the heap above its initial
        // size.
        val memory = ScriptedMemory(init = (1L shl 30) - 1)
        val started = System.currentTimeMillis()
        val bean = start(memory)
        memory.burstThenCalm()
        waitUntil { memory.gcCalls.get() == 1 }
        assertTrue(bean.lastShrinkTime >= started)
        memory.burstThenCalm()
        // The second burst falls inside the default throttlingTime of 600000 ms shown in the JMX
        // test, so the count stays at one.
        Thread.sleep(1000)
        assertEquals(1, memory.gcCalls.get())
    }

    @Test
    fun `never collects while the committed heap equals its initial size`() {
        val memory = ScriptedMemory(init = 1L shl 30)
        start(memory)
        memory.burstThenCalm()
        Thread.sleep(1000)
        assertEquals(0, memory.gcCalls.get())
    }

    @Test
    fun `stops reading the heap when its context closes`() {
        val memory = ScriptedMemory(init = 0)
        AnnotationConfigApplicationContext().apply {
            // Built by the context rather than by start(), so the bean's startup and shutdown
            // follow refresh() and close().
            registerBean(HeapShrink::class.java, Supplier { HeapShrink(memory) })
            refresh()
            close()
        }
        memory.bursting = true
        Thread.sleep(1000)
        // used stays 0 only if no heap read happens after close, since every read while bursting
        // adds 1 MiB.
        assertEquals(0, memory.used)
    }
}
