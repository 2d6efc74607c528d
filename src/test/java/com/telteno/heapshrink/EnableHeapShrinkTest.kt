/*
 * Starts one Spring context from the example configuration with two system properties set. It then
 * checks, through the bean and through the platform MBean server, that HeapShrink samples the
 * heap, takes its settings from those properties and exposes both writable and read-only
 * attributes over JMX. The PER_CLASS lifecycle lets the non-static @BeforeAll and @AfterAll share
 * one context across every test, so all tests read the same running bean.
 */
package com.telteno.heapshrink

import com.telteno.heapshrink.example.HeapShrinkExample
import java.lang.management.ManagementFactory
import javax.management.Attribute
import javax.management.JMException
import javax.management.ObjectName
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/**
 * One application context joined as an application joins it: @EnableHeapShrink and
 * @EnableMBeanExport on a configuration class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EnableHeapShrinkTest {

    private lateinit var context: AnnotationConfigApplicationContext

    /**
     * Looks the bean up on every access instead of caching it, so each read goes to the shared
     * context.
     */
    private val bean get() = context.getBean(HeapShrink::class.java)

    @BeforeAll
    fun start() {
        // Set before the context is constructed so the bean it creates sees them; 50 ms polling
        // keeps sampling well inside waitUntil's 10 s limit.
        System.setProperty("heapShrink.pollingInterval", "50")
        System.setProperty("heapShrink.movingAverageDataPoints", "2")
        context = AnnotationConfigApplicationContext(HeapShrinkExample::class.java)
    }

    @AfterAll
    fun stop() {
        context.close()
        // Cleared after close so later test classes in the same JVM do not inherit these values.
        System.clearProperty("heapShrink.pollingInterval")
        System.clearProperty("heapShrink.movingAverageDataPoints")
    }

    @Test
    fun `samples the heap once the context starts`() {
        // Polls until both rates turn positive, failing after 10 s, because sampling runs on its
        // own schedule after startup.
        waitUntil { bean.currentAllocationRate > 0 && bean.maxAllocationRate > 0 }
    }

    @Test
    fun `system properties set the values and absent ones keep their defaults`() {
        assertEquals(50, bean.pollingInterval)
        assertEquals(2, bean.movingAverageDataPoints)
        // 2097152 is 2 shl 20, the value kept when no property sets minimumAllocationRate.
        assertEquals(2097152, bean.minimumAllocationRate)
        assertEquals(2, bean.allocationRateRatioToShrink)
    }

    @Test
    fun `JMX reads and writes the running bean and refuses writing a read-only attribute`() {
        val server = ManagementFactory.getPlatformMBeanServer()
        // single() fails unless exactly one MBean is registered under this domain.
        val name = server.queryNames(ObjectName("com.telteno.heapshrink:*"), null).single()
        // JMX returns these attributes boxed as Long, so the expected values need the L suffix for
        // assertEquals to match.
        assertEquals(600000L, server.getAttribute(name, "ThrottlingTime"))
        server.setAttribute(name, Attribute("ThrottlingTime", 1000L))
        assertEquals(1000L, bean.throttlingTime)
        assertEquals(50L, server.getAttribute(name, "PollingInterval"))
        // PollingInterval can be read but not written over JMX, and the server reports the write
        // as a JMException.
        assertThrows<JMException> { server.setAttribute(name, Attribute("PollingInterval", 10L)) }
    }
}
