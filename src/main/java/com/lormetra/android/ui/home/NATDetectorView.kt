package com.lormetra.android.ui.home

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lormetra.android.data.STUNServer
import com.lormetra.android.logic.AppTheme
import com.lormetra.android.logic.IPv6Detector
import com.lormetra.android.logic.NATDetectionProtocol
import com.lormetra.android.logic.NATDetector
import com.lormetra.android.logic.NATType
import com.lormetra.android.logic.StoreManager
import com.lormetra.android.ui.common.FireworksView
import com.lormetra.android.ui.settings.PaywallView
import com.lormetra.android.ui.share.SharePreviewDialog
import com.lormetra.android.ui.theme.MaxOrange
import com.lormetra.android.ui.theme.MaxOrangeDark

/** Home: start button, result, IPv6 summary, and the dialogs and overlays they open. */
@Composable
fun NATDetectorView(
    viewModel: NATDetector,
    ipv6Detector: IPv6Detector,
    onNavigateToHistory: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToTutorial: (Int) -> Unit,
    onNavigateToIPv6Detail: () -> Unit,
    onNavigateToIPv6Info: () -> Unit,
) {
    val context = LocalContext.current
    val natType = viewModel.natType.collectAsState()
    val isDetecting by viewModel.isDetecting.collectAsState()
    val status by viewModel.statusMessage.collectAsState()
    val finished by viewModel.detectionFinished.collectAsState()
    val completed by viewModel.completedProtocol.collectAsState()
    val protocol by StoreManager.detectionProtocol.collectAsState()
    val isVIP = StoreManager.isVIP.collectAsState()
    val theme by StoreManager.appTheme.collectAsState()
    val showPaywall = remember { mutableStateOf(false) }
    val showServerPicker = remember { mutableStateOf(false) }
    val storedServerHost by StoreManager.selectedServerHost.collectAsState()
    val selectedServerHost = remember(storedServerHost) { mutableStateOf(storedServerHost) }
    val showAddTagDialog = remember { mutableStateOf(false) }
    val newTagName = remember { mutableStateOf("") }
    var showShare by remember { mutableStateOf(false) }
    var showPanel by remember { mutableStateOf(false) }
    var showFireworks by remember { mutableStateOf(false) }
    // Counts seen before this screen was composed do not replay the celebration.
    var seenFinished by remember { mutableIntStateOf(finished) }
    SideEffect { viewModel.ipv6Detector = ipv6Detector }
    LaunchedEffect(finished) {
        if (finished != seenFinished) {
            seenFinished = finished
            showPanel = true
            showFireworks = true
        }
    }
    val rfc5780 = (completed ?: protocol) == NATDetectionProtocol.RFC5780
    val hasResult = !isDetecting && (completed != null || natType.value != NATType.UNKNOWN)
    val accent = if (MaterialTheme.colorScheme.background == Color.Black) MaxOrangeDark else MaxOrange

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onNavigateToHistory) { Icon(Icons.Default.History, contentDescription = "历史记录") }
                Text("NAT 类型检测", Modifier.weight(1f), textAlign = TextAlign.Center, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                IconButton(onClick = { onNavigateToTutorial(-1) }) { Icon(Icons.AutoMirrored.Filled.MenuBook, contentDescription = "NAT优化教程") }
                IconButton(onClick = onNavigateToSettings) { Icon(Icons.Default.Settings, contentDescription = "设置") }
            }
            Row(
                Modifier.clip(CircleShape).clickable { showServerPicker.value = true }.padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("STUN 服务器：${serverName(selectedServerHost.value)}", color = Color.Gray, fontSize = 13.sp)
                Icon(Icons.Default.ChevronRight, contentDescription = null, tint = Color.Gray)
            }
            StartButton(isDetecting, accent) {
                if (!isDetecting) {
                    if (StoreManager.checkDailyLimit(isVIP.value)) {
                        showPanel = false
                        viewModel.detect()
                        ipv6Detector.detect()
                    } else {
                        showPaywall.value = true
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isDetecting) {
                    val angle = rememberSpin(1200)
                    Box(Modifier.size(18.dp)) {
                        Canvas(Modifier.fillMaxSize(), onDraw = DetectingViewCircleBrush)
                        Canvas(Modifier.fillMaxSize().rotate(angle), onDraw = DetectingViewArcBrush)
                    }
                    Text("  ")
                }
                Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            }
            if (hasResult) {
                if (rfc5780) {
                    Rfc5780ResultCard(viewModel, accent, Rfc5780NetworkTagSetter(viewModel), Rfc5780ShowAddTagDialogAction(showAddTagDialog)) { showShare = true }
                } else {
                    ResultCard(viewModel, accent, NetworkTagSetter(viewModel), ShowAddTagDialogAction(showAddTagDialog)) { showShare = true }
                    if (natType.value == NATType.PORT_RESTRICTED_CONE || natType.value == NATType.SYMMETRIC) {
                        OptimizationPromptCard(natType.value, isVIP.value, NavigateToTutorialAction(onNavigateToTutorial, isVIP, showPaywall, natType))
                    }
                }
            }
            if (isDetecting || hasResult) IPv6SummaryCard(ipv6Detector, onNavigateToIPv6Info, onNavigateToIPv6Detail)
            if (theme == AppTheme.MAOFAN) MaoFanPatrol()
        }

        if (showPanel) ResultPanel(viewModel, rfc5780, accent) { showPanel = false }
        if (showFireworks) FireworksView { showFireworks = false }
        if (showServerPicker.value) ServerPicker(selectedServerHost, showServerPicker, isVIP, showPaywall)
        if (showAddTagDialog.value) {
            AlertDialog(
                onDismissRequest = ClearAddTagDialogAction(showAddTagDialog, newTagName),
                title = { Text("添加网络标签") },
                text = { OutlinedTextField(newTagName.value, NewTagNameChangeAction(newTagName), singleLine = true, placeholder = { Text("最多 12 个字") }) },
                confirmButton = { TextButton(onClick = AddCustomTagAction(viewModel, context, newTagName, isVIP, showAddTagDialog, showPaywall)) { Text("添加") } },
                dismissButton = { TextButton(onClick = ClearAddTagDialogAction(showAddTagDialog, newTagName)) { Text("取消") } }
            )
        }
        if (showShare) HomeShareDialog(viewModel, ipv6Detector) { showShare = false }
        if (showPaywall.value) PaywallView(onClose = { showPaywall.value = false }, initialRegistrationCode = null)
    }
}

private fun serverName(host: String) = STUNServer.allServers.find { it.host == host }?.name ?: host

@Composable
private fun rememberSpin(millis: Int): Float {
    val angle by rememberInfiniteTransition(label = "spin").animateFloat(
        0f, 360f, infiniteRepeatable(tween(millis, easing = LinearEasing)), label = "angle"
    )
    return angle
}

@Composable
private fun StartButton(isDetecting: Boolean, accent: Color, onClick: () -> Unit) {
    Box(
        Modifier.size(168.dp).clip(CircleShape)
            .background(Brush.linearGradient(listOf(accent, Color(0xFFFFC46B))))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (isDetecting) {
            Canvas(Modifier.size(120.dp).rotate(rememberSpin(1000)), onDraw = StartButtonCanvas)
            Text("检测中", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        } else {
            Text("开始检测", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun ServerPicker(selectedServerHost: MutableState<String>, showServerPicker: MutableState<Boolean>, isVIP: State<Boolean>, showPaywall: MutableState<Boolean>) {
    AlertDialog(
        onDismissRequest = HideServerPickerAction(showServerPicker),
        title = { Text("选择 STUN 服务器") },
        text = {
            Column {
                STUNServer.visibleServers.forEach { server ->
                    val locked = server.isVIP && !isVIP.value
                    val onClick = if (locked) {
                        { showServerPicker.value = false; showPaywall.value = true }
                    } else {
                        SelectServerAction(server, selectedServerHost, showServerPicker)
                    }
                    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = server.host == selectedServerHost.value, onClick = null)
                        Text(server.name, Modifier.weight(1f).padding(8.dp))
                        if (locked) Icon(Icons.Outlined.Lock, contentDescription = null, tint = Color.Gray)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = HideServerPickerAction(showServerPicker)) { Text("关闭") } }
    )
}

/** The celebration shown over Home once a determined result has come in. */
@Composable
private fun ResultPanel(viewModel: NATDetector, rfc5780: Boolean, accent: Color, onClose: () -> Unit) {
    val chinese by StoreManager.showChineseNATType.collectAsState()
    val natType by viewModel.natType.collectAsState()
    val mapping by viewModel.mappingBehavior.collectAsState()
    val filtering by viewModel.filteringBehavior.collectAsState()
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).clickable(onClick = onClose),
        contentAlignment = Alignment.Center
    ) {
        Card(Modifier.padding(32.dp)) {
            Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("🎉 检测完成", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (rfc5780) {
                    Text(mapping.displayName(chinese), color = accent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(filtering.displayName(chinese), color = accent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                } else {
                    Text(natType.shortName, color = accent, fontSize = 36.sp, fontWeight = FontWeight.Black)
                    Text(natType.localizedName(chinese))
                    Text(natType.evaluation, color = Color.Gray, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
                Button(onClick = onClose) { Text("好的") }
            }
        }
    }
}

@Composable
private fun HomeShareDialog(viewModel: NATDetector, ipv6Detector: IPv6Detector, onDismiss: () -> Unit) {
    val geo by ipv6Detector.geoIPInfo.collectAsState()
    val pconline by ipv6Detector.pcOnlineGeoIP.collectAsState()
    SharePreviewDialog(
        natType = viewModel.natType.value,
        localIP = viewModel.localIP.value,
        mappedIP = viewModel.mappedIP.value,
        latency = viewModel.latency.value,
        ipv6Address = ipv6Detector.ipv6Address.value,
        hasIPv6 = ipv6Detector.hasIPv6.value,
        protocolPriority = ipv6Detector.protocolPriority.value,
        detectionProtocol = viewModel.completedProtocol.value ?: StoreManager.detectionProtocol.value,
        mappingBehavior = viewModel.mappingBehavior.value,
        filteringBehavior = viewModel.filteringBehavior.value,
        isp = pconline?.isp ?: geo?.isp ?: "",
        location = pconline?.city ?: geo?.city ?: "",
        onDismiss = onDismiss
    )
}
