/*
 * Placed on a configuration class, it imports the HeapShrink configuration into the Spring
 * context.
 */
package com.telteno.heapshrink

import org.springframework.context.annotation.Import

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
@Import(HeapShrink::class)
annotation class EnableHeapShrink
