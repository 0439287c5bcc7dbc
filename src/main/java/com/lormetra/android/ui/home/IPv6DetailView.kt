/*
 * Shows a full-screen breakdown of the IPv6-versus-IPv4 race results held by an IPv6Detector. The
 * detector's result list, its final protocol priority and the app theme are each collected as
 * Compose state, so the screen recomposes whenever any of those flows emits. The result list feeds
 * two views: a scoreboard card that counts entries per protocol, and a grid with one row per
 * distinct domain. In that grid, each protocol column shows the connected IP of the matching
 * entry, or a faded cross. Dark mode is resolved once here and handed down as a plain Boolean, and
 * the close button only calls onBack.
 */
package com.lormetra.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lormetra.android.logic.AppTheme
import com.lormetra.android.logic.IPv6Detector
import com.lormetra.android.logic.IPv6TestResult
import com.lormetra.android.logic.StoreManager

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun IPv6DetailView(
    ipv6Detector: IPv6Detector,
    onBack: () -> Unit
) {
    val results by ipv6Detector.priorityTestResults.collectAsState()
    val finalPriority by ipv6Detector.protocolPriority.collectAsState()
    val theme by StoreManager.appTheme.collectAsState()
    val systemDark = isSystemInDarkTheme()
    
    // MAOFAN is treated as a light theme, and SYSTEM falls back to the device setting read just
    // above, so the light grey and white backgrounds below apply to both LIGHT and MAOFAN.
    val isDark = when (theme) {
        AppTheme.DARK -> true
        AppTheme.LIGHT, AppTheme.MAOFAN -> false
        AppTheme.SYSTEM -> systemDark
    }

    // Display labels keyed by domain. A domain not listed here is shown as its raw string by the
    // row text further down. The map is rebuilt on every recomposition.
    val siteNames = mapOf(
        "www.apple.com.cn" to "Apple中国",
        "cn.bing.com" to "必应搜索",
        "www.baidu.com" to "百度搜索",
        "www.qq.com" to "腾讯 QQ",
        "www.taobao.com" to "淘宝网",
        "www.jd.com" to "京东商城",
        "www.douyin.com" to "抖音",
        "www.xiaohongshu.com" to "小红书",
        "www.bilibili.com" to "哔哩哔哩",
        "ip.sb" to "IP.SB"
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("IPv6 检测详情") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.Close, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = if (isDark) MaterialTheme.colorScheme.background else Color(0xFFF2F2F7)
                )
            )
        },
        containerColor = if (isDark) MaterialTheme.colorScheme.background else Color(0xFFF2F2F7)
    ) { paddingValues ->
        Column(modifier = Modifier.padding(paddingValues).fillMaxSize()) {
            // 网格表头
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (isDark) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f) else Color(0xFFF2F2F7))
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("测试站点", modifier = Modifier.width(100.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text("IPv4", modifier = Modifier.width(100.dp), color = Color(0xFF34C759), fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("IPv6", modifier = Modifier.weight(1f), color = Color(0xFF007AFF), fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }

            // With an empty list, neither the scoreboard nor any site rows appear, only the hint
            // to start a test from the home page.
            if (results.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("暂无数据，请在首页开始检测", color = Color.Gray)
                }
            } else {
                // weight(1f) makes the list take only the height left under the header row, so the
                // header stays fixed while the rows scroll.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    item {
                        ScoreboardView(results, finalPriority, isDark)
                    }
                    // distinct keeps first-seen order, so rows follow the order in which domains
                    // first appear in results. A domain that has both an IPv4 and an IPv6 entry
                    // yields a single row.
                    val sites = results.map { it.domain }.distinct()
                    sites.forEachIndexed { _, site ->
                        val v4Result = results.find { it.domain == site && it.protocolType == "IPv4" }
                        val v6Result = results.find { it.domain == site && it.protocolType == "IPv6" }
                        // The row and its divider share one lazy item, so they are laid out and
                        // scrolled as a unit.
                        item {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .then(if (isDark) Modifier else Modifier.background(Color.White))
                                    .padding(horizontal = 16.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Unknown domains fall back to the domain itself; for example,
                                // "example.org" is shown unchanged.
                                Text(siteNames[site] ?: site, modifier = Modifier.width(100.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                                Box(modifier = Modifier.width(100.dp), contentAlignment = Alignment.Center) {
                                    // The first argument is true whenever an IPv4 entry exists for
                                    // this site, and the second is that entry's IP or null. The
                                    // cell therefore shows an address only when both are present.
                                    PKStatusCell(v4Result != null, v4Result?.connectedIP, Color(0xFF34C759))
                                }
                                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                    PKStatusCell(v6Result != null, v6Result?.connectedIP, Color(0xFF007AFF))
                                }
                            }
                            HorizontalDivider(color = if (isDark) Color.Gray.copy(alpha = 0.1f) else Color.LightGray.copy(alpha = 0.3f), modifier = Modifier.padding(horizontal = 16.dp))
                        }
                    }
                }
            }

        }
    }
}

/**
 * Draws the IP as a tinted rounded pill in the given colour only when isSelected is true and ip is
 * non-null. Any other combination, including a selected entry whose IP is null, draws a faded red
 * cross. maxLines = 1 stops a long IPv6 address from wrapping inside the fixed-width column.
 */
@Composable
fun PKStatusCell(isSelected: Boolean, ip: String?, color: Color) {
    if (isSelected && ip != null) {
        Text(
            text = ip,
            modifier = Modifier.background(color.copy(alpha = 0.12f), shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp),
            color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1
        )
    } else {
        Icon(imageVector = Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Red.copy(alpha = 0.3f))
    }
}

/**
 * Wins are counted per result entry, not per site. For example, results holding IPv4 entries for
 * two domains and an IPv6 entry for one give 2 versus 1. finalPriority is displayed exactly as
 * given by the caller, and this view does not check it against the counts.
 */
@Composable
fun ScoreboardView(results: List<IPv6TestResult>, finalPriority: String, isDark: Boolean) {
    val ipv4Wins = results.count { it.protocolType == "IPv4" }
    val ipv6Wins = results.count { it.protocolType == "IPv6" }
    // Modifier order matters here: the first padding makes an outer margin, the background then
    // paints the rounded card inside it, and the second padding insets the card's contents.
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).background(if (isDark) Color(0xFF1C1C1E) else Color.White, androidx.compose.foundation.shape.RoundedCornerShape(12.dp)).padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(ipv4Wins.toString(), color = Color(0xFF34C759), fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text("IPv4胜场", color = Color(0xFF34C759).copy(alpha = 0.8f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.width(20.dp))
            Text("VS", color = Color.LightGray, fontSize = 18.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black)
            Spacer(modifier = Modifier.width(20.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(ipv6Wins.toString(), color = Color(0xFF007AFF), fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text("IPv6胜场", color = Color(0xFF007AFF).copy(alpha = 0.8f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        // Only the exact string "IPv6" turns the verdict blue. Any other value, including an empty
        // string, is drawn in the IPv4 green.
        Text(text = "最终胜出: $finalPriority", color = if (finalPriority == "IPv6") Color(0xFF007AFF) else Color(0xFF34C759), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(4.dp))
        // The note tells users that a red cross in the grid only means that protocol was not
        // preferred in this race for that site.
        Text(text = "系统会根据网络延迟、DNS等因素自动选择最佳协议。红色 × 仅代表本次竞速未被优先选择。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, textAlign = TextAlign.Start)
    }
}
