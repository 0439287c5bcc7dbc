/*
 * Shows SettingsView inside LormetraTheme and works it through Compose clicks and typing. It
 * checks the state that ends up in StoreManager, MemberAuthManager and NetworkTagManager, and the
 * toasts the screen raises. The helpers scroll each target into view before clicking and replace a
 * field's content before typing. They also wait while idling the main looper, because replies such
 * as sign-in results arrive on it. background records the theme's background colour on each
 * composition so the theme test can check the palette in use. The tests cover sign-in and
 * sign-out, the STUN server picker, protocol, naming and theme settings, tag management and the
 * support rows.
 */
package com.lormetra.android.ui.settings

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lormetra.android.data.HistoryManager
import com.lormetra.android.data.NetworkTagManager
import com.lormetra.android.logic.AppTheme
import com.lormetra.android.logic.MemberAuthManager
import com.lormetra.android.logic.NATDetectionProtocol
import com.lormetra.android.logic.StoreManager
import com.lormetra.android.logic.UpdateManager
import com.lormetra.android.ui.theme.LormetraTheme
import com.lormetra.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Settings as AppNavigation shows it, against the stand-ins in stubs/ and their data. */
@RunWith(RobolectricTestRunner::class)
class SettingsViewTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Written during composition, so it holds the colour of the latest recomposition; it stays
     * null until settings() has composed the screen.
     */
    private var background: Color? = null

    @Before
    fun setUp() {
        // Every manager the screen reads is initialised before setContent, and the key store
        // provider is installed first.
        AndroidKeyStoreProvider.install()
        StoreManager.init(app)
        MemberAuthManager.init(app)
        UpdateManager.init(app)
        HistoryManager.init(app)
        NetworkTagManager.init(app)
    }

    private fun settings() = rule.setContent {
        LormetraTheme {
            background = MaterialTheme.colorScheme.background
            SettingsView(onBackClick = {}, onPrivacyClick = {})
        }
    }

    /**
     * click scrolls first because rows may sit below the fold; tap clicks without scrolling, for a
     * node that is not inside a scrollable container.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Exactly one editable field is expected on screen at a time, and clearing it first keeps new
     * text from being appended to the old.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(text) }
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun waitFor(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun officialAccountLoginShowsServerErrorThenWelcomeCardAndLogsOut() {
        settings()
        click("未登录")
        // The field keeps only digits and at most six of them: the digits here are 2468109, so it
        // ends up as 246810.
        type("24a68 10x9")
        rule.onNode(hasSetTextAction()).assert(hasText("246810"))
        // The server refuses 111111, and its error message is shown on screen.
        type("111111")
        click("\u767b\u5f55 / \u6ce8\u518c")
        waitFor("6 位码无效或已过期，请重新取得")
        type("246810")
        click("\u767b\u5f55 / \u6ce8\u518c")
        waitFor("欢迎回来，测试用户")
        assertTrue(MemberAuthManager.isLoggedIn.value)
        assertFalse(StoreManager.isVIP.value)
        click("退出")
        tap("确定退出")
        waitFor("未登录")
        assertFalse(MemberAuthManager.isLoggedIn.value)
    }

    @Test
    fun stunServerPickerGuardsVipServerAndSavesCustomEntry() {
        settings()
        click("STUN 服务器")
        // Choosing the members' server without VIP opens the paywall and leaves the selected host
        // unchanged.
        click("Nebula(会员服)")
        waitFor("解锁永久会员")
        rule.onNodeWithContentDescription("关闭会员页").performClick()
        assertEquals("stun.miwifi.com", StoreManager.selectedServerHost.value)
        // A host containing a space is refused with a toast and changes nothing.
        type("bad host")
        click("使用自定义服务器")
        assertEquals("服务器地址格式不正确", ShadowToast.getTextOfLatestToast())
        // The host:port entry is split into the host setting and the port setting.
        type("127.0.0.1:3479")
        click("使用自定义服务器")
        assertEquals("127.0.0.1", StoreManager.selectedServerHost.value)
        assertEquals(3479, StoreManager.customSTUNServerPort.value)
        // A second press while the custom server is selected brings back stun.miwifi.com, so the
        // button toggles.
        click("使用自定义服务器")
        assertEquals("stun.miwifi.com", StoreManager.selectedServerHost.value)
    }

    @Test
    fun protocolChineseNamesAndThemeAreStored() {
        settings()
        click("RFC 5780")
        click("NAT 类型显示中文名称")
        click("深色")
        rule.waitForIdle()
        // Each theme is checked through the background colour captured during composition.
        assertEquals(Color.Black, background)
        click("猫饭")
        rule.waitForIdle()
        assertEquals(Color(0xFFF2F2F7), background)
        // Calling init again reloads StoreManager, so the values checked below show that the
        // choices were stored and not only held in memory.
        StoreManager.init(app)
        assertEquals(NATDetectionProtocol.RFC5780, StoreManager.detectionProtocol.value)
        assertTrue(StoreManager.showChineseNATType.value)
        assertEquals(AppTheme.MAOFAN, StoreManager.appTheme.value)
    }

    @Test
    fun tagsAreHiddenAddedDeletedAndTheFourthFreeOneOpensPaywall() {
        settings()
        click("标签管理")
        // Tapping a built-in tag hides it from the home screen rather than deleting it.
        click("家里")
        assertFalse("家里" in NetworkTagManager.homeVisibleTags.value)
        type("书房")
        click("添加")
        assertEquals(listOf("书房"), NetworkTagManager.customTags.value)
        rule.onNodeWithContentDescription("删除 书房").performScrollTo().performClick()
        assertEquals(emptyList<String>(), NetworkTagManager.customTags.value)
        // With 书房 deleted the custom list is empty, so 甲, 乙 and 丙 fill the free limit of three,
        // and 丁 is refused with a toast and the paywall.
        listOf("甲", "乙", "丙", "丁").forEach { type(it); click("添加") }
        assertEquals(listOf("甲", "乙", "丙"), NetworkTagManager.customTags.value)
        assertEquals("免费用户最多可创建 3 个自定义标签", ShadowToast.getTextOfLatestToast())
        waitFor("解锁永久会员")
    }

    @Test
    fun updateCheckContactRowsAndSponsorLink() {
        settings()
        click("检查更新")
        waitToast("当前已是最新版本")
        click("公众号")
        // The account row copies the account name and confirms it with a toast.
        assertEquals("已复制，请到微信搜索！", ShadowToast.getTextOfLatestToast())
        click("投喂支持")
        // The sponsor row starts a view intent whose data string is the sponsor URL.
        assertEquals("https://app.example/sponsor", shadowOf(rule.activity).nextStartedActivity.dataString)
    }
}
