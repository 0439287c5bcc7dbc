/*
 * Checks that detection reports no IPv6 and IPv4-only priority when none of the probe names
 * resolve, with the DNS check reported as skipped.
 */
package com.lormetra.android.logic

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Run by its own surefire execution, whose hosts file resolves localhost alone. */
@RunWith(RobolectricTestRunner::class)
class IPv6UnresolvableTest {
    @Test
    fun unresolvableNamesMeanNoIPv6() {
        val app: Application = ApplicationProvider.getApplicationContext()
        // Waits, through the shared polling helper, only until the priority leaves its in-progress
        // text.
        val detector = runIPv6Detection(app) { it.protocolPriority.value != "检测中..." }
        assertFalse(detector.hasIPv6.value)
        assertEquals("不支持", detector.publicIPv6ShortAddress.value)
        assertEquals("仅IPv4", detector.protocolPriority.value)
        // With nothing resolvable the DNS check is skipped rather than failed.
        assertEquals("跳过", detector.dnsStatus.value)
    }
}
