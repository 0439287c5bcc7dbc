package com.lormetra.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import com.lormetra.android.data.HistoryManager
import com.lormetra.android.logic.AppTheme
import com.lormetra.android.logic.StoreManager
import com.lormetra.android.logic.UpdateManager
import com.lormetra.android.ui.theme.LormetraTheme

class MainActivity : ComponentActivity() {
    // 存储从深链接获取的激活码
    private val _deepLinkCode = mutableStateOf<String?>(null)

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
                
                // This when must stay exhaustive, so any new AppTheme value needs a branch here.
                val isDarkTheme = when(theme) {
                    AppTheme.LIGHT -> false
                    AppTheme.DARK -> true
                    AppTheme.SYSTEM -> isSystemInDarkTheme()
                    AppTheme.MAOFAN -> false // MAOFAN 也显示为日间模式
                }

                // 动态调整状态栏和底栏颜色，确保在深色和白色 Header 下都可见
                androidx.compose.runtime.LaunchedEffect(isDarkTheme) {
                    // Runs on first composition and again only when isDarkTheme flips; switching
                    // LIGHT to MAOFAN does not rerun it.
                    val surfaceColor = if (isDarkTheme) android.graphics.Color.BLACK else android.graphics.Color.parseColor("#F2F2F7")
                    
                    window.navigationBarColor = surfaceColor
                    window.statusBarColor = if (isDarkTheme) android.graphics.Color.BLACK else android.graphics.Color.parseColor("#F2F2F7")
                    
                    WindowCompat.getInsetsController(window, window.decorView).apply {
                        // Light appearance means dark icons, so it is on only for the light
                        // #F2F2F7 bars.
                        isAppearanceLightStatusBars = !isDarkTheme // 深色模式下图标变白
                        isAppearanceLightNavigationBars = !isDarkTheme // 深色模式下图标变白
                    }
                }

                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Clearing the code after use means a later link with the same code sets the
                    // state again and is seen as a change.
                    AppNavigation(
                        deepLinkCode = _deepLinkCode.value,
                        onDeepLinkConsumed = { _deepLinkCode.value = null }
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
        handleIntent(intent)
    }
    
    /**
     * 解析深链接，提取激活码
     * lormetra://activate?code=...
     */
    private fun handleIntent(intent: Intent?) {
        // Launcher and other non-VIEW intents, or VIEW intents without data, leave any pending
        // code untouched.
        val uri = intent
            ?.takeIf { it.action == Intent.ACTION_VIEW }
            ?.data
            ?: return
        
        if (uri.scheme != "lormetra" || uri.host != "activate") return
        
        val code = uri.getQueryParameter("code")
        // A missing or empty code parameter keeps the previous value.
        if (!code.isNullOrEmpty()) {
            _deepLinkCode.value = code
        }
    }
}
