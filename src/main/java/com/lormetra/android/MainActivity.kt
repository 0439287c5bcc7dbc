package com.lormetra.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lormetra.android.data.HistoryManager
import com.lormetra.android.logic.AppTheme
import com.lormetra.android.logic.IPv6Detector
import com.lormetra.android.logic.NATDetector
import com.lormetra.android.logic.StatManager
import com.lormetra.android.logic.StoreManager
import com.lormetra.android.logic.TutorialLoader
import com.lormetra.android.logic.UpdateManager
import com.lormetra.android.ui.Screen
import com.lormetra.android.ui.history.HistoryView
import com.lormetra.android.ui.home.IPv6DetailView
import com.lormetra.android.ui.home.IPv6InfoView
import com.lormetra.android.ui.home.NATDetectorView
import com.lormetra.android.ui.settings.PaywallView
import com.lormetra.android.ui.settings.SettingsView
import com.lormetra.android.ui.theme.LormetraTheme
import com.lormetra.android.ui.tutorial.TutorialDetailScreen
import com.lormetra.android.ui.tutorial.TutorialListScreen

class MainActivity : ComponentActivity() {
    // 存储从深链接获取的激活码
    private val _deepLinkCode = mutableStateOf<String?>(null)

    /**
     * Because `handleIntent` runs before `setContent`, a code from a cold-start link is already in
     * `_deepLinkCode` when `AppNavigation` first composes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 处理深链接（冷启动或重新打开）
        handleIntent(intent)
        
        // 初始化管理器
        StoreManager.init(this)
        com.lormetra.android.logic.MemberAuthManager.init(this)
        com.lormetra.android.logic.MemberAuthManager.refreshIfNeeded()
        UpdateManager.init(this)
        HistoryManager.init(this)
        com.lormetra.android.data.NetworkTagManager.init(this)
        
        // 启动埋点
        com.lormetra.android.logic.StatManager.logEvent("app_launch")
        com.lormetra.android.logic.StatManager.logPageView()
        
        // 检查更新
        UpdateManager.checkForUpdates()
        
        setContent {
            LormetraTheme {
                // 监听主题设置
                val theme by StoreManager.appTheme.collectAsState()
                
                // `SYSTEM` reads the device setting during composition. `LIGHT` and `MAOFAN` both
                // give false, so `MAOFAN` gets light `#F2F2F7` bars with dark icons.
                val isDarkTheme = when(theme) {
                    AppTheme.LIGHT -> false
                    AppTheme.DARK -> true
                    AppTheme.SYSTEM -> isSystemInDarkTheme()
                    AppTheme.MAOFAN -> false // MAOFAN 也显示为日间模式
                }

                // 动态调整状态栏和底栏颜色，确保在深色和白色 Header 下都可见
                androidx.compose.runtime.LaunchedEffect(isDarkTheme) {
                    // This runs in a `LaunchedEffect` keyed on `isDarkTheme`, so the window
                    // colours are rewritten only when the computed flag changes, not on every
                    // recomposition.
                    val surfaceColor = if (isDarkTheme) android.graphics.Color.BLACK else android.graphics.Color.parseColor("#F2F2F7")
                    
                    window.navigationBarColor = surfaceColor
                    window.statusBarColor = if (isDarkTheme) android.graphics.Color.BLACK else android.graphics.Color.parseColor("#F2F2F7")
                    
                    WindowCompat.getInsetsController(window, window.decorView).apply {
                        // A true "light appearance" flag draws dark icons, which fit the light
                        // `#F2F2F7` bars. Negating `isDarkTheme` turns the icons white on the
                        // black bars.
                        isAppearanceLightStatusBars = !isDarkTheme // 深色模式下图标变白
                        isAppearanceLightNavigationBars = !isDarkTheme // 深色模式下图标变白
                    }
                }

                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Reading `_deepLinkCode.value` here subscribes this content to the state. A
                    // code set later by `onNewIntent` therefore recomposes `AppNavigation` with
                    // the new value.
                    AppNavigation(
                        deepLinkCode = _deepLinkCode.value,
                        onCodeConsumed = { _deepLinkCode.value = null }
                    )
                }
            }
        }
    }
    
    /**
     * 支持应用已运行时点深链接重新打开 MainActivity
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // If the same code arrives again before the first is consumed, the state value does not
        // change, so the paywall effect does not run again.
        handleIntent(intent)
    }
    
    /**
     * 解析深链接，提取激活码
     * lormetra://activate?code=...
     */
    private fun handleIntent(intent: Intent?) {
        // Only `ACTION_VIEW` intents that carry a data URI go on. A normal launcher start returns
        // here and leaves any stored code untouched.
        val uri = intent
            ?.takeIf { it.action == Intent.ACTION_VIEW }
            ?.data
            ?: return
        
        if (uri.scheme != "lormetra" || uri.host != "activate") return
        
        val code = uri.getQueryParameter("code")
        if (!code.isNullOrEmpty()) {
            _deepLinkCode.value = code
        }
    }
}

/**
 * There is no back stack: navigation keeps one `currentScreen`, and Back always goes to a fixed
 * parent screen.
 */
@Composable
fun AppNavigation(
    deepLinkCode: String? = null,
    onCodeConsumed: () -> Unit = {}
) {
    // Both detectors come from `viewModel()`, scoped to the hosting activity. They outlive screen
    // switches, and the Home and IPv6 screens share the same `ipv6Detector`.
    val viewModel: NATDetector = viewModel()
    val ipv6Detector: IPv6Detector = viewModel()
    // `remember` (not `rememberSaveable`) is used, so recreating the activity resets navigation to
    // Home and closes the paywall.
    var currentScreen by remember { mutableStateOf<Screen>(Screen.Home) }
    var showPaywall by remember { mutableStateOf(false) }
    
    // Listen to the updates from UpdateManager
    val availableUpdate by UpdateManager.availableUpdate.collectAsState()

    // Handle deep link by showing PaywallView
    LaunchedEffect(deepLinkCode) {
        // This effect only opens the paywall. When `deepLinkCode` returns to null after
        // `onCodeConsumed`, the effect runs again but leaves `showPaywall` alone.
        if (deepLinkCode != null) {
            showPaywall = true
        }
    }

    val context = LocalContext.current

    // Back is handled only off Home. A tutorial detail always goes back to the tutorial list, even
    // when it was opened from Settings or from a Home guide.
    BackHandler(enabled = currentScreen != Screen.Home) {
        currentScreen = if (currentScreen is Screen.TutorialDetail) {
            Screen.Tutorial
        } else {
            Screen.Home
        }
    }

    // Each branch calls `logPageView` in its composable body, so the call runs on every
    // recomposition of that branch, not only on navigation.
    when (val screen = currentScreen) {
        Screen.Home -> {
            StatManager.logPageView("/", title = "Home")
            NATDetectorView(
                viewModel,
                ipv6Detector,
                { currentScreen = Screen.History },
                { currentScreen = Screen.Settings },
                { idx ->
                    if (idx < 0) {
                        // A negative index opens the tutorial list. Index 1 opens the NAT3 guide
                        // and index 2 the NAT4 guide. Any other index, such as 0 or 3, or a guide
                        // missing from the loaded list, leaves Home showing.
                        currentScreen = Screen.Tutorial
                    } else {
                        // All articles are loaded on every non-negative click, before the index is
                        // mapped to a filename.
                        val articles = TutorialLoader.loadArticles(context)
                        val targetFile = when (idx) {
                            1 -> "nat3-optimization-guide"
                            2 -> "nat4-optimization-guide"
                            else -> null
                        }
                        if (targetFile != null) {
                            val article = articles.find { it.filename == targetFile }
                            if (article != null) {
                                currentScreen = Screen.TutorialDetail(article)
                            }
                        }
                    }
                },
                { currentScreen = Screen.IPv6Detail },
                { currentScreen = Screen.IPv6Info }
            )
        }
        Screen.History -> {
            StatManager.logPageView("/history", title = "History")
            HistoryView(
                onBackClick = { currentScreen = Screen.Home }
            )
        }
        Screen.Settings -> {
            StatManager.logPageView("/settings", title = "Settings")
            // If `getArticleByFilename` returns null for the privacy document, Settings stays on
            // screen.
            SettingsView(
                onBackClick = { currentScreen = Screen.Home },
                onPrivacyClick = {
                    val doc = TutorialLoader.getArticleByFilename(context, "privacy-agreement")
                    if (doc != null) currentScreen = Screen.TutorialDetail(doc)
                }
            )
        }
        Screen.Tutorial -> {
            StatManager.logPageView("/tutorial", title = "Tutorial List")
            // This sets the same `showPaywall` flag as a deep link, so closing that paywall also
            // calls `onCodeConsumed`, which sets the code to null.
            TutorialListScreen(
                onBack = { currentScreen = Screen.Home },
                onSelectArticle = { article -> currentScreen = Screen.TutorialDetail(article) },
                onShowPaywall = { showPaywall = true }
            )
        }
        is Screen.TutorialDetail -> {
            // The page path carries the article id, for example `/tutorial/<id>`, and the article
            // title becomes the page title.
            StatManager.logPageView("/tutorial/${screen.article.id}", title = screen.article.title)
            TutorialDetailScreen(
                article = screen.article,
                onBack = { currentScreen = Screen.Tutorial }
            )
        }
        Screen.IPv6Detail -> {
            StatManager.logPageView("/ipv6_detail", title = "IPv6 Detail")
            // This gets the same `ipv6Detector` as Home, so it reuses whatever state that detector
            // already holds.
            IPv6DetailView(
                ipv6Detector,
                { currentScreen = Screen.Home }
            )
        }
        Screen.IPv6Info -> {
            StatManager.logPageView("/ipv6_info", title = "IPv6 Info")
            IPv6InfoView(
                ipv6Detector,
                { currentScreen = Screen.Home }
            )
        }
    }


    
    // Auth/Paywall Overlay
    if (showPaywall) {
        // The paywall is drawn after the screen, so it sits on top. It gets the pending code as
        // `initialRegistrationCode`, which is null when it is opened from the tutorial list.
        PaywallView(
            onClose = { 
                showPaywall = false
                onCodeConsumed()
            },
            initialRegistrationCode = deepLinkCode
        )
    }

    // Update Alert
    availableUpdate?.let { update ->
        AlertDialog(
            onDismissRequest = { if (!update.isRequired) UpdateManager.dismissUpdate() },
            title = { Text(update.title) },
            text = { Text(update.message) },
            confirmButton = {
                TextButton(onClick = {
                    UpdateManager.openUpdatePage(context, update)
                    if (!update.isRequired) UpdateManager.dismissUpdate() // Dismiss on click
                }) {
                    // For a required update, neither tapping outside nor this button calls
                    // `dismissUpdate`, and there is no dismiss button, so the dialog stays open.
                    Text(stringResource(R.string.btn_update))
                }
            },
            dismissButton = if (!update.isRequired) {
                {
                    // This button exists only when `isRequired` is false.
                    TextButton(onClick = { UpdateManager.dismissUpdate() }) {
                        Text(stringResource(R.string.btn_dismiss))
                    }
                }
            } else null
        )
    }
}
