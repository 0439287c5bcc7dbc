package com.lormetra.android.ui.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lormetra.android.logic.IPv6Detector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IPv6InfoView(ipv6Detector: IPv6Detector, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val copiedAddress = remember { mutableStateOf<String?>(null) }
    val isDark = MaterialTheme.colorScheme.background == Color.Black
    val geo by ipv6Detector.geoIPInfo.collectAsState()
    val pconline by ipv6Detector.pcOnlineGeoIP.collectAsState()
    val dns by ipv6Detector.dnsStatus.collectAsState()
    val pmtud by ipv6Detector.pmtudStatus.collectAsState()
    val card = IPv6InfoViewCardContent(
        copiedAddress, isDark, ipv6Detector.privacyIPv6.collectAsState(), context, scope,
        ipv6Detector.ipv6Address.collectAsState(), ipv6Detector.fixedIPv6.collectAsState(),
        ipv6Detector.linkLocalIPv6.collectAsState()
    )
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("IPv6 信息") },
            navigationIcon = { IPv6InfoViewBackButton(onBack) },
            actions = { IPv6InfoViewNetworkTypeText(ipv6Detector.networkType.collectAsState()) }
        )
    }) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Card(Modifier.fillMaxWidth()) { card(this) }
            InfoSection("归属地 (ip.sb)") {
                InfoRow("运营商", geo?.isp ?: "-")
                InfoRow("地区", geo?.let { "${it.country} ${it.city}".trim() } ?: "-")
                InfoRow("ASN", geo?.asn?.let { "AS$it" } ?: "-")
            }
            InfoSection("归属地 (太平洋)") {
                InfoRow("运营商", pconline?.isp ?: "-")
                InfoRow("地区", pconline?.city ?: "-")
            }
            InfoSection("连通性") {
                InfoRow("DNS 解析", dns)
                InfoRow("PMTUD", pmtud)
            }
        }
    }
}

@Composable
internal fun InfoSection(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = Color.Gray, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
internal fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        Text(value.ifEmpty { "-" }, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
internal fun AddressRowItem(label: String, address: String, icon: ImageVector, iconColor: Color, isDark: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (isDark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7))
            .clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = iconColor)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(label, color = Color.Gray, fontSize = 12.sp)
            Text(address, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
        Icon(Icons.Default.ContentCopy, contentDescription = "复制", tint = Color.Gray, modifier = Modifier.size(16.dp))
    }
}

@Composable
internal fun CopiedHint() {
    Text("已复制", color = Color(0xFF34C759), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

internal fun copyToClipboard(context: Context, scope: CoroutineScope, copiedAddress: MutableState<String?>, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("IPv6", text))
    copiedAddress.value = text
    scope.launch {
        delay(2000)
        copiedAddress.value = null
    }
}

internal fun onPrivacyAddressClick(address: State<String>, context: Context, scope: CoroutineScope, copiedAddress: MutableState<String?>) =
    CopyPrivacyIPv6Action(address, context, scope, copiedAddress)

internal fun onPublicAddressClick(address: State<String>, context: Context, scope: CoroutineScope, copiedAddress: MutableState<String?>) =
    CopyPublicIPv6Action(address, context, scope, copiedAddress)

internal fun onFixedAddressClick(address: State<String>, context: Context, scope: CoroutineScope, copiedAddress: MutableState<String?>) =
    CopyFixedIPv6Action(address, context, scope, copiedAddress)

internal fun onLinkLocalAddressClick(address: State<String>, context: Context, scope: CoroutineScope, copiedAddress: MutableState<String?>) =
    CopyLinkLocalIPv6Action(address, context, scope, copiedAddress)

/** Wording for IPv6Detector's protocol priority ("IPv6", "IPv4" or a status text). */
internal fun getProtocolName(priority: String): String = when (priority) {
    "IPv6" -> "IPv6 优先"
    "IPv4" -> "IPv4 优先"
    else -> priority
}
