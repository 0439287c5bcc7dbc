/*
 * Launches MainActivity under Robolectric and drives it through its Compose UI as a user would:
 * start screen, deep-linked paywall, detection history, tutorials, settings and the update prompt.
 * setUp resets shared state before every test, so no test depends on another's history. Every test
 * opens the activity through start, which also records the activity for assertions on the window.
 */
package com.lormetra.android

import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.lormetra.android.data.HistoryManager
import com.lormetra.android.logic.AppTheme
import com.lormetra.android.logic.StoreManager
import com.lormetra.stubs.AndroidKeyStoreProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as a user starts it: MainActivity from its launcher intent or a deep link. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Finds the Compose content of whichever activity ActivityScenario launches.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set by start, so only valid after start has run.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        StoreManager.init(app)
        // Points detection at a server on loopback port 3478, which is what the history test's
        // detection talks to.
        StoreManager.setCustomSTUNServer("127.0.0.1", 3478)
        HistoryManager.init(app)
        // Each test starts with an empty history.
        HistoryManager.clearAll()
    }

    /**
     * Defaults to the launcher intent; the deep-link test passes its own.
     */
    private fun start(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) {
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        rule.waitForIdle()
    }

    /**
     * Counts matches instead of asserting, so zero matches gives false rather than a failure.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun startsOnHomeInTheStoredTheme() {
        // Stored before start, so the first frame already uses the dark scheme and a black status
        // bar.
        StoreManager.setAppTheme(AppTheme.DARK)
        start()
        rule.onNodeWithText("开始检测").assertExists()
        assertEquals(Color.BLACK, activity.window.statusBarColor)
    }

    @Test
    fun deepLinkOpensThePaywallWithItsCode() {
        fun link(code: String) = Intent(Intent.ACTION_VIEW, Uri.parse("lormetra://activate?code=$code")).setPackage(app.packageName)
        start(link("LM-1357"))
        rule.onNodeWithText("LM-1357").assertExists()
        // A second link to the running activity must replace the first code rather than add to it.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, link("LM-8642"))
        rule.waitForIdle()
        rule.onNodeWithText("LM-8642").assertExists()
        assertEquals(false, shown("LM-1357"))
        // Closing the paywall must also clear the code it showed.
        rule.onNodeWithContentDescription("关闭会员页").performClick()
        rule.waitForIdle()
        assertEquals(false, shown("LM-8642"))
    }

    @Test
    fun historyListsADetectionAndClearsAfterConfirming() {
        start()
        rule.onNodeWithText("开始检测").performClick()
        // The detection runs for real, so this waits up to 30 seconds for the result dialog.
        rule.waitUntil(30_000) { shown("好的") }
        rule.onNodeWithText("好的").performClick()
        rule.onNodeWithContentDescription("历史记录").performClick()
        // The history entry label expected from the loopback server's result.
        rule.onNodeWithText("NAT1 · Full Cone").assertExists()
        // Clearing needs a confirming tap before the list empties.
        rule.onNodeWithText("清空记录").performClick()
        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithText("暂无检测记录").assertExists()
    }

    /**
     * A 1000dp-high screen lets the tutorial list lay out more rows than the default height.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    fun tutorialListLocksVipArticlesAndOpensFreeOnes() {
        start()
        rule.onNodeWithContentDescription("NAT优化教程").performClick()
        rule.onNodeWithText("NAT3 优化指南").performClick()
        // A VIP article opens the paywall, recognised by its free-limit text, instead of the
        // article.
        rule.onNodeWithText("不限次数检测（免费每天 3 次）").assertExists()
        rule.onNodeWithContentDescription("关闭会员页").performClick()
        rule.onNodeWithText("什么是 NAT").performClick()
        rule.waitForIdle()
        // A free article opens in place of the list.
        assertEquals(false, shown("NAT3 优化指南"))
        rule.onNodeWithText("什么是 NAT").assertExists()
    }

    @Test
    fun privacyRowOpensThePrivacyArticle() {
        start()
        rule.onNodeWithContentDescription("设置").performClick()
        // The privacy row can sit below the visible part of settings, so it is scrolled to first.
        rule.onNodeWithText("隐私协议").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Back").assertExists()
        rule.onNodeWithText("隐私协议").assertExists()
        // Settings content must be gone once the article is open.
        assertEquals(false, shown("检查更新"))
    }

    @Test
    fun updateDialogAppearsAtStartAndDismisses() {
        val file = File("stubs/tls/version.json")
        // A release newer than the app with a lower minimum, so the prompt should be dismissible.
        file.writeText("""{"android": {"latest": "9.9.9", "minSupported": "1.0.0", "title": "发现新版本 9.9.9", "message": "更新说明", "url": "https://updates.example/lormetra"}}""")
        try {
            start()
            // The update check is asynchronous, so the test waits up to 10 seconds for its dialog.
            rule.waitUntil(10_000) { shown("发现新版本 9.9.9") }
            rule.onNodeWithText("稍后").performClick()
            rule.waitForIdle()
            assertEquals(false, shown("发现新版本 9.9.9"))
        } finally {
            // Removed in finally, so later tests see no pending update even when this one fails.
            file.delete()
        }
    }
}
