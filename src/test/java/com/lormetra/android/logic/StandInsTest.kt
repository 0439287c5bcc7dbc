/*
 * Drives the app's network-facing singletons, which are member sign-in, activation, update
 * checking and event logging, against local HTTPS services and checks the messages and state they
 * produce. The coroutine tests call the suspending APIs directly inside runBlocking. The update
 * and analytics tests start background work and use waitFor to pump the main looper until the
 * expected state shows up. The update test steers the server's answer by rewriting
 * stubs/tls/version.json between checks and deletes the file at the end. The analytics test looks
 * for its event in stubs/tls/events.jsonl.
 */
package com.lormetra.android.logic

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lormetra.stubs.AndroidKeyStoreProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in, activation, update and analytics through the stand-ins of stubs/ (stubs/start). */
@RunWith(RobolectricTestRunner::class)
class StandInsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Polls for up to ten seconds, idling the main looper on each pass so posted callbacks run; on
     * timeout it returns silently and leaves the following assertion to fail.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun memberLoginRedeemAndLogout() = runBlocking {
        // The key store provider is installed before the managers are initialised.
        AndroidKeyStoreProvider.install()
        StoreManager.init(app)
        MemberAuthManager.init(app)

        // A rejected code comes back as a failed Result carrying the server's message, and the
        // user stays signed out.
        val wrong = MemberAuthManager.loginWithWechatCode("000000")
        assertEquals("6 位码无效或已过期，请重新取得", wrong.exceptionOrNull()?.message)
        assertFalse(MemberAuthManager.isLoggedIn.value)

        assertEquals("测试用户", MemberAuthManager.loginWithWechatCode("246810").getOrThrow())
        assertTrue(MemberAuthManager.isLoggedIn.value)
        assertEquals("测试用户", MemberAuthManager.userName.value)
        assertFalse(StoreManager.isVIP.value)

        // The code is sent in lower case and appears upper-cased in the error message.
        assertEquals("激活码 ABC123 无效或已被使用", MemberAuthManager.redeemActivationCode("abc123").exceptionOrNull()?.message)
        assertFalse(StoreManager.isVIP.value)

        MemberAuthManager.logout()
        assertFalse(MemberAuthManager.isLoggedIn.value)
        assertEquals(null, MemberAuthManager.userName.value)
    }

    @Test
    fun activationServerRefuses() = runBlocking {
        assertEquals("激活码无效", ActivationRepository.verifyCode("LM-TEST").exceptionOrNull()?.message)
    }

    @Test
    fun updateCheckFollowsTheVersionFile() {
        val file = File("stubs/tls/version.json")
        UpdateManager.init(app)
        try {
            file.writeText("""{"android": {"latest": "9.0.0", "minSupported": "1.0.0", "title": "新版本", "message": "m", "url": "https://updates.example/lormetra"}}""")
            UpdateManager.checkForUpdates()
            waitFor { UpdateManager.availableUpdate.value != null }
            assertEquals("9.0.0", UpdateManager.availableUpdate.value?.latest)
            // Dismissing the update and waiting for isChecking to clear keeps one check from
            // overlapping the next.
            UpdateManager.dismissUpdate()
            waitFor { !UpdateManager.isChecking.value }

            // A latest version equal to currentVersion counts as no update, so onNoUpdate runs
            // instead of availableUpdate being set.
            file.writeText("""{"android": {"latest": "${UpdateManager.currentVersion}"}}""")
            var upToDate = false
            UpdateManager.checkForUpdates(showResult = true, onNoUpdate = { upToDate = true })
            waitFor { upToDate }
            assertTrue(upToDate)
            waitFor { !UpdateManager.isChecking.value }

            // A body that is not JSON makes the check report a generic failure message through
            // onError.
            file.writeText("<html>not json</html>")
            var error: String? = null
            UpdateManager.checkForUpdates(showResult = true, onError = { error = it })
            waitFor { error != null }
            assertEquals("检查更新失败，请稍后再试", error)
        } finally {
            file.delete()
        }
    }

    @Test
    fun eventsReachTheCollector() {
        // The random suffix keeps this event apart from lines that earlier runs left in the same
        // log file.
        val name = "test_event_" + UUID.randomUUID()
        StatManager.logEvent(name, mapOf("k" to "v"))
        val events = File("stubs/tls/events.jsonl")
        waitFor { events.exists() && events.readText().contains(name) }
        val line = events.readLines().single { it.contains(name) }
        assertTrue(line, line.contains("\"k\":\"v\""))
    }
}
