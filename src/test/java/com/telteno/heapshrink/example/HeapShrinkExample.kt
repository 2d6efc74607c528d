/*
 * Declares the configuration an application uses to turn HeapShrink on and export it over JMX,
 * plus a main that exercises it against the real heap. main allocates a 1 MiB array every 5 ms for
 * five seconds while keeping at most 100 alive, then releases them all. Each second it prints the
 * committed heap beside the rate and shrink attributes read back from the MBean server.
 * EnableHeapShrinkTest builds its context from the same class.
 */
package com.telteno.heapshrink.example

import com.telteno.heapshrink.EnableHeapShrink
import java.lang.management.ManagementFactory
import javax.management.ObjectName
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.EnableMBeanExport

/**
 * An application that turns HeapShrink on and exports it over JMX.
 */
@Configuration
@EnableHeapShrink
@EnableMBeanExport
class HeapShrinkExample

/**
 * Allocates in a burst for 5 s, then stays calm for 15 s, printing once a second the committed
 * heap and what the bean shows over JMX.
 */
fun main() {
    AnnotationConfigApplicationContext(HeapShrinkExample::class.java).use {
        val server = ManagementFactory.getPlatformMBeanServer()
        // Found by domain, as in the test, so main needs no exact object name.
        val name = server.queryNames(ObjectName("com.telteno.heapshrink:*"), null).single()
        val live = ArrayDeque<ByteArray>()
        for (second in 1..20) {
            val end = System.currentTimeMillis() + 1000
            while (System.currentTimeMillis() < end) {
                if (second <= 5) {
                    live.addLast(ByteArray(1 shl 20))
                    // Dropping the oldest array keeps the live set near 100 MiB while allocation
                    // continues.
                    if (live.size > 100) live.removeFirst()
                } else {
                    // From second 6 on, every array becomes garbage, so a collection can lower the
                    // committed heap.
                    live.clear()
                }
                Thread.sleep(5)
            }
            val committed = ManagementFactory.getMemoryMXBean().heapMemoryUsage.committed
            // Destructuring yields the three attribute values in the order listed, and each prints
            // through its toString.
            val (current, max, last) = listOf("CurrentAllocationRate", "MaxAllocationRate", "LastShrinkTime")
                .map { server.getAttribute(name, it) }
            // committed shr 20 prints whole MiB and drops the remainder.
            println("${second}s committed=${committed shr 20} MB current=$current B/s max=$max B/s lastShrinkTime=$last")
        }
    }
}
