package com.lormetra.android.logic

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * IPv6 detection through the stand-ins: stubs/hosts gives the echo names ::1 alone and most
 * dual-stack names ::1 first. IPv6UnresolvableTest runs in its own JVM with a hosts file that
 * resolves none of them.
 */
@RunWith(RobolectricTestRunner::class)
class IPv6DetectorTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun findsLoopbackIPv6AndItsPriorityGeoIPAndPathChecks() {
        val detector = runIPv6Detection(app) { it.pmtudStatus.value != "检测中..." && it.pcOnlineGeoIP.value != null && it.geoIPInfo.value != null && it.protocolPriority.value != "检测中..." }
        assertTrue(detector.hasIPv6.value)
        assertEquals("::1", detector.publicIPv6ShortAddress.value)
        assertEquals("IPv6", detector.protocolPriority.value)
        val results = detector.priorityTestResults.value
        assertEquals(10, results.size)
        assertEquals(listOf("IPv4", "IPv4", "IPv4"), results.filter { it.domain in setOf("www.jd.com", "www.douyin.com", "www.xiaohongshu.com") }.map { it.protocolType })
        assertEquals(GeoIPInfo("Chinanet", "China", "Hangzhou", 4134), detector.geoIPInfo.value)
        assertEquals(GeoIPInfo("中国电信", "CN", "杭州", 0), detector.pcOnlineGeoIP.value)
        assertEquals("正常", detector.dnsStatus.value)
        assertEquals("正常", detector.pmtudStatus.value)
    }

    @Test
    fun echoFetchesThatTimeOutAfterTheIPv6ConnectEndInFailure() {
        // The TCP probes connect directly; the HTTP fetches go through a proxy that takes the
        // connection and never answers, so each fetch times out.
        val system = ProxySelector.getDefault()
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            ProxySelector.setDefault(object : ProxySelector() {
                override fun select(uri: URI): List<Proxy> =
                    if (uri.scheme == "http") listOf(Proxy(Proxy.Type.HTTP, silent.localSocketAddress)) else system.select(uri)
                override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
            })
            try {
                val detector = runIPv6Detection(app) { it.protocolPriority.value != "检测中..." }
                assertEquals("仅IPv4", detector.protocolPriority.value)
                assertEquals("不支持", detector.publicIPv6ShortAddress.value)
            } finally {
                ProxySelector.setDefault(system)
            }
        }
    }
}

internal fun runIPv6Detection(app: Application, done: (IPv6Detector) -> Boolean): IPv6Detector {
    val detector = IPv6Detector(app)
    detector.detect()
    val deadline = System.currentTimeMillis() + 20_000
    // The main looper's clock moves with real time, so the detector's 3.5 s timeout fires.
    while (!done(detector) && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    return detector
}
