package com.lormetra.android.ui.home

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.lormetra.android.data.HistoryManager
import com.lormetra.android.data.NetworkTagManager
import com.lormetra.android.logic.IPv6Detector
import com.lormetra.android.logic.NATDetectionProtocol
import com.lormetra.android.logic.NATDetector
import com.lormetra.android.logic.StoreManager
import com.lormetra.android.logic.UpdateManager
import com.lormetra.android.ui.theme.LormetraTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home as AppNavigation shows it, against coturn on 127.0.0.1:3478 and the HTTPS stand-ins. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Assigned inside setContent from viewModel(), so both exist only after launch has composed
     * the screen.
     */
    private lateinit var detector: NATDetector
    private lateinit var ipv6: IPv6Detector
    /**
     * Held in mutableStateOf so that changing it recomposes the content set in launch.
     */
    private var screen by mutableStateOf("home")

    @Before
    fun setUp() {
        StoreManager.init(app)
        UpdateManager.init(app)
        HistoryManager.init(app)
        NetworkTagManager.init(app)
        HistoryManager.clearAll()
        StoreManager.setCustomSTUNServer("127.0.0.1", 3478)
    }

    private fun launch(protocol: NATDetectionProtocol = NATDetectionProtocol.RFC3489) {
        // The protocol is stored before the content is set, so it is already in place when the
        // start button is pressed.
        StoreManager.setDetectionProtocol(protocol)
        rule.setContent {
            LormetraTheme {
                detector = viewModel()
                ipv6 = viewModel()
                // The four empty lambdas ignore the other navigation callbacks; only the IPv6
                // callback is wired, and it switches the screen.
                if (screen == "home") NATDetectorView(detector, ipv6, {}, {}, {}, {}, { screen = "ipv6info" })
                else IPv6InfoView(ipv6) { screen = "home" }
            }
        }
    }

    /**
     * fetchSemanticsNodes returns an empty list instead of failing, so this check can be polled
     * inside waitUntil.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Starts a detection and closes the result panel that a determined result brings up. */
    private fun detect() {
        rule.onNodeWithText("开始检测").performClick()
        // The panel appears only for a determined result, so with a blocked run this wait would
        // run out after 30 seconds.
        rule.waitUntil(30_000) { shown("好的") }
        rule.onNodeWithText("好的").performClick()
    }

    @Test
    fun startButtonShowsNat1WithItsAddresses() {
        launch()
        detect()
        assertTrue(shown("NAT1"))
        rule.onNodeWithText("127.0.0.1").assertExists()
        // The local endpoint is shown as IP:port in a single text node.
        rule.onNodeWithText("${detector.localIP.value}:${detector.localPort.value}").assertExists()
        rule.onNodeWithText("${detector.mappedPort.value}").assertExists()
    }

    @Test
    fun rfc5780ShowsTheBehaviours() {
        StoreManager.setShowChineseNATType(true)
        launch(NATDetectionProtocol.RFC5780)
        detect()
        rule.onNodeWithText("端点无关映射").assertExists()
        rule.onNodeWithText("端点无关过滤").assertExists()
    }

    @Test
    fun fourthDetectionOfAFreeDayOpensThePaywall() {
        // Three successes already counted leave no free detection for today.
        repeat(3) { StoreManager.incrementDailySuccessCount() }
        launch()
        rule.onNodeWithText("开始检测").performClick()
        // With the allowance used up, pressing start shows the paywall's unlimited-detection offer
        // instead of detecting.
        rule.onNodeWithText("不限次数检测（免费每天 3 次）").assertExists()
        assertFalse(detector.isDetecting.value)
        assertTrue(HistoryManager.records.value.isEmpty())
    }

    @Test
    fun choosingATagStoresItInTheHistoryRecord() {
        launch()
        detect()
        // The tag row scrolls sideways, so the screen is scrolled by the share button beneath it.
        rule.onNodeWithText("分享结果").performScrollTo()
        rule.onNodeWithText("公司").performClick()
        rule.waitForIdle()
        // After detect there is exactly one record, and tapping the tag updates it rather than
        // adding another.
        assertEquals("公司", HistoryManager.records.value.single().networkTag)
    }

    @Test
    fun ipv6InfoShowsTheAddressAndCopiesIt() {
        launch()
        detect()
        rule.waitUntil(10_000) { shown("::1") }
        // performScrollTo brings the address into view before the click that opens the IPv6 info
        // screen.
        rule.onNodeWithText("::1").performScrollTo().performClick()
        rule.waitUntil(10_000) { shown("IPv6 信息") }
        // The card puts a global interface address (privacy) before the echoed public one.
        val address = ipv6.privacyIPv6.value.ifEmpty { ipv6.ipv6Address.value }
        rule.onNodeWithText(address).performClick()
        rule.onNodeWithText("已复制").assertExists()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Clicking the address puts exactly the shown text on the system clipboard.
        assertEquals(address, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun shareStartsASendIntentWithAnImage() {
        launch()
        detect()
        rule.onNodeWithText("分享结果").performScrollTo().performClick()
        rule.onNodeWithText("分享").performClick()
        // The next started activity is the chooser that shareBitmap passed to startActivity, with
        // the send intent inside EXTRA_INTENT.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI authority is the package name followed by .fileprovider, and the path follows
        // the file under cache/share.
        assertEquals("content://com.lormetra.android.fileprovider/share/lormetra_result.png", uri.toString())
        // A non-empty file shows that the bitmap was written before the intent was sent.
        assertTrue(File(app.cacheDir, "share/lormetra_result.png").length() > 0)
    }
}
