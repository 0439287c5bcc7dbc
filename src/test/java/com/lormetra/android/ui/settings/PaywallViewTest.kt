package com.lormetra.android.ui.settings

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lormetra.android.data.HistoryManager
import com.lormetra.android.data.NetworkTagManager
import com.lormetra.android.logic.MemberAuthManager
import com.lormetra.android.logic.StoreManager
import com.lormetra.android.logic.UpdateManager
import com.lormetra.android.ui.theme.LormetraTheme
import com.lormetra.stubs.AndroidKeyStoreProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The paywall as AppNavigation opens it from a deep link, against the sign-in and licence stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // the whole paywall on screen: a node of it below the fold hangs the finder
class PaywallViewTest {
    // Effects on the main thread as on a device: the default dispatcher resumes them on the IO
    // thread, where attemptActivation's Toast has no Looper.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule(ComponentActivity::class.java, StandardTestDispatcher())

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun activationNeedsLoginAndTheServerRefusesTheCode() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        AndroidKeyStoreProvider.install()
        StoreManager.init(app)
        MemberAuthManager.init(app)
        UpdateManager.init(app)
        HistoryManager.init(app)
        NetworkTagManager.init(app)
        rule.setContent { LormetraTheme { PaywallView(onClose = {}, initialRegistrationCode = "ABC123") } }
        rule.onNodeWithText("ABC123").assertExists()
        tap("激活")
        waitUntil { ShadowToast.getTextOfLatestToast() == "请先在设置中使用公众号登录" }
        tap("取消")
        tap("已有激活码？立即兑换")
        rule.onNode(hasSetTextAction()).performTextInput("135790")
        tap("登录")
        waitUntil { rule.onAllNodesWithText("App 兑换").fetchSemanticsNodes().isNotEmpty() }
        tap("激活")
        waitUntil { ShadowToast.getTextOfLatestToast() == "激活码 ABC123 无效或已被使用" }
        assertFalse(StoreManager.isVIP.value)
    }
}
