/*
 * Checks the data rules that reject or accept user input and persist counts: custom STUN server
 * parsing, custom network tags, the free daily detection limit and the history store. Each test
 * drives the real managers over Robolectric shared preferences and re-inits a manager to prove
 * what survives reloading.
 */
package com.lormetra.android.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lormetra.android.logic.StoreManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * The message of a failed parse, or null when parsing succeeded.
     */
    private fun error(input: String) = STUNServer.parseCustomInput(input).exceptionOrNull()?.message

    @Test
    fun customStunInputAcceptsHostAndPortAndRejectsTheRest() {
        // Scheme, surrounding spaces and the trailing slash are removed and the host is
        // lowercased.
        assertEquals("stun.example.org" to 3479, STUNServer.parseCustomInput(" stun://Stun.Example.org:3479/ ").getOrNull())
        // A missing port defaults to 3478.
        assertEquals("127.0.0.1" to 3478, STUNServer.parseCustomInput("127.0.0.1").getOrNull())
        assertEquals("请输入 STUN 服务器地址", error("  "))
        assertEquals("请输入 host 或 host:port", error("host.example/path"))
        // IPv6 literals are refused both in brackets with a port and bare.
        assertEquals("当前只支持 IPv4 STUN 服务器", error("[::1]:3478"))
        assertEquals("当前只支持 IPv4 STUN 服务器", error("fe80::1"))
        // An empty port and one above 65535 share the same range message.
        assertEquals("端口必须是 1-65535", error("stun.example.org:"))
        assertEquals("端口必须是 1-65535", error("stun.example.org:70000"))
        assertEquals("服务器地址格式不正确", error("localhost"))
        assertEquals("服务器地址格式不正确", error("256.1.1.1"))
        assertEquals("服务器地址格式不正确", error("-bad.example.org"))
        // The VIP-only host is refused even in upper case, so the comparison ignores case.
        assertEquals("Nebula STUN 服务器为会员专属！", error(STUNServer.vipExclusive.host.uppercase()))
    }

    @Test
    fun customTagRules() {
        // Clears stored tags first, so tags from earlier runs do not count toward the limit.
        app.getSharedPreferences("lormetra_network_tags", Context.MODE_PRIVATE).edit().clear().commit()
        NetworkTagManager.init(app)
        assertEquals(null to "请输入标签名称", NetworkTagManager.addCustomTag("   ", false))
        // Thirteen characters, one over the twelve allowed.
        assertEquals(null to "标签名称最多 12 个字", NetworkTagManager.addCustomTag("一二三四五六七八九十一二三", false))
        assertEquals(null to "这个标签已经存在", NetworkTagManager.addCustomTag(NetworkTagManager.defaultTags[0], false))
        // Surrounding spaces are trimmed before storing.
        assertEquals("网吧" to null, NetworkTagManager.addCustomTag(" 网吧 ", false))
        assertEquals(null to "这个标签已经存在", NetworkTagManager.addCustomTag("网吧", false))
        assertTrue("网吧" in NetworkTagManager.homeVisibleTags.value)
        NetworkTagManager.addCustomTag("Office", false)
        NetworkTagManager.addCustomTag("Cafe", false)
        // Three custom tags already exist, so a free user is refused a fourth.
        assertEquals(null to "免费用户最多可创建 3 个自定义标签", NetworkTagManager.addCustomTag("Hotel", false))
        // The same name is accepted for a VIP user.
        assertEquals("Hotel" to null, NetworkTagManager.addCustomTag("Hotel", true))
        NetworkTagManager.init(app)
        // Re-init reloads from storage, keeping insertion order.
        assertEquals(listOf("网吧", "Office", "Cafe", "Hotel"), NetworkTagManager.customTags.value)
    }

    @Test
    fun dailyLimitAllowsThreeAndResetsOnANewDay() {
        StoreManager.init(app)
        assertTrue(StoreManager.checkDailyLimit(false))
        repeat(3) { StoreManager.incrementDailySuccessCount() }
        // Three successes use up the free allowance; VIP is not limited.
        assertFalse(StoreManager.checkDailyLimit(false))
        assertTrue(StoreManager.checkDailyLimit(true))
        // A stored date other than today makes the next check start a new day.
        app.getSharedPreferences("lormetra_prefs", Context.MODE_PRIVATE).edit()
            .putString("daily_detection_date", "2000-01-01").commit()
        assertTrue(StoreManager.checkDailyLimit(false))
        StoreManager.incrementDailySuccessCount()
        // After the reset one success still leaves room under the limit.
        assertTrue(StoreManager.checkDailyLimit(false))
    }

    @Test
    fun historyKeepsRecordsAcrossInit() {
        HistoryManager.init(app)
        HistoryManager.clearAll()
        val older = DetectionRecord(natType = "NAT3", localIP = "10.0.0.2", mappedIP = "203.0.113.5", mappedPort = 4000, latency = 12)
        val newer = DetectionRecord(natType = "NAT1", localIP = "10.0.0.2", mappedIP = "203.0.113.5", mappedPort = 4001, latency = 9,
            ipv6Address = "240e::1", detectionProtocol = "RFC5780", mappingBehavior = "ENDPOINT_INDEPENDENT", filteringBehavior = "ADDRESS_DEPENDENT")
        HistoryManager.addRecord(older, false)
        HistoryManager.addRecord(newer, false)
        HistoryManager.updateNetworkTag(older.id, "公司")
        HistoryManager.init(app)
        // Records come back newest first, and the tag set on the older record survived re-init.
        assertEquals(listOf(newer, older.copy(networkTag = "公司")), HistoryManager.records.value)
    }
}
