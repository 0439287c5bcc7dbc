/*
 * Builds the settings screen: an account card, sections for detection, appearance, tags, general
 * items, contact and support, and several dialogs drawn after the main column whenever their
 * boolean flag is true. Persistent values come from StoreManager, MemberAuthManager,
 * NetworkTagManager and UpdateManager flows collected as state, while dialog flags and text inputs
 * live in remembered local state. Most clicks go through small action objects that are handed
 * these state holders, and some use inline lambdas that flip a flag. The chosen server host is
 * kept locally and is read from StoreManager once, so the picker's check mark and the row subtitle
 * follow only the writes made here.
 */
package com.lormetra.android.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.compose.SubcomposeAsyncImageScope
import com.lormetra.android.data.NetworkTagManager
import com.lormetra.android.data.STUNServer
import com.lormetra.android.logic.AppTheme
import com.lormetra.android.logic.MemberAuthManager
import com.lormetra.android.logic.NATDetectionProtocol
import com.lormetra.android.logic.StoreManager
import com.lormetra.android.logic.UpdateManager
import com.lormetra.android.ui.theme.MaxOrange

/** The avatar once loaded, else the placeholder. */
internal val memberAvatarContent: @Composable SubcomposeAsyncImageScope.() -> Unit = {
    if (painter.state is AsyncImagePainter.State.Success) SubcomposeAsyncImageContent() else memberAvatarPlaceholder()
}
/**
 * memberAvatarContent falls back to this for every painter state other than Success, so a loading
 * avatar and a failed one look the same. It is a white person icon, padded 10dp.
 */
internal val memberAvatarPlaceholder: @Composable () -> Unit = {
    Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.padding(10.dp), tint = Color.White)
}

@Composable
fun SettingsView(onBackClick: () -> Unit, onPrivacyClick: () -> Unit) {
    val context = LocalContext.current
    // Used for the claim-code request; it is cancelled when this screen leaves composition.
    val memberScope = rememberCoroutineScope()
    val isVIP = StoreManager.isVIP.collectAsState()
    val isLoggedIn = MemberAuthManager.isLoggedIn.collectAsState()
    val userName = MemberAuthManager.userName.collectAsState()
    val avatarUrl = MemberAuthManager.avatarUrl.collectAsState()
    val hasClaimableCode = MemberAuthManager.hasClaimableCode.collectAsState()
    val customSTUNHost = StoreManager.customSTUNServerHost.collectAsState()
    val protocol = StoreManager.detectionProtocol.collectAsState()
    val theme = StoreManager.appTheme.collectAsState()
    val showChinese = StoreManager.showChineseNATType.collectAsState()
    val customTags = NetworkTagManager.customTags.collectAsState()
    val homeVisibleTags = NetworkTagManager.homeVisibleTags.collectAsState()
    val isCheckingUpdate = UpdateManager.isChecking.collectAsState()
    // Read once when first composed and never collected, so changes made to StoreManager elsewhere
    // are not picked up here.
    val selectedServerHost = remember { mutableStateOf(StoreManager.getSelectedServerHost()) }
    // Computed once. With stored host "myhost" and port 3478, the field starts as "myhost:3478". A
    // blank host leaves the field empty, and the port is then ignored.
    val customStunInput = remember {
        mutableStateOf(customSTUNHost.value.takeIf { it.isNotBlank() }?.let { "$it:${StoreManager.customSTUNServerPort.value}" } ?: "")
    }
    val showServerPicker = remember { mutableStateOf(false) }
    val showPaywall = remember { mutableStateOf(false) }
    val showWechatLoginDialog = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    val showActivationDialog = remember { mutableStateOf(false) }
    val showClaimCodeDialog = remember { mutableStateOf(false) }
    val showTagManagement = remember { mutableStateOf(false) }
    val claimCodeError = remember { mutableStateOf<String?>(null) }
    val isClaimingCode = remember { mutableStateOf(false) }
    val newTagName = remember { mutableStateOf("") }

    // Runs again each time the flag changes, and opens the claim dialog only when it becomes true.
    // It never closes the dialog. After the dialog is dismissed, it opens again only after the
    // flag turns false and then true, or when the screen re-enters composition.
    LaunchedEffect(hasClaimableCode.value) {
        if (hasClaimableCode.value) setShowClaimCodeDialog(showClaimCodeDialog = showClaimCodeDialog, show = true)
    }

    // The dialogs declared after this column open in their own windows above it.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BackIconButton(onBackClick)
            Text("设置", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            // The whole account card is one click target. SettingsAccountAction receives the login
            // and VIP states and the flags for the login dialog and the paywall.
            Surface(
                onClick = SettingsAccountAction(isLoggedIn, showWechatLoginDialog, isVIP, showPaywall),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(52.dp).clip(CircleShape).background(MaxOrange)) {
                        // The image is requested only when logged in. The circle clip above also
                        // clips the loaded avatar.
                        if (getIsLoggedIn(isLoggedIn = isLoggedIn)) {
                            SubcomposeAsyncImage(model = avatarUrl.value, contentDescription = "头像", content = WelcomeMemberCardSingletons.avatarContent)
                        } else {
                            WelcomeMemberCardSingletons.avatarPlaceholder()
                        }
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(if (isLoggedIn.value) "欢迎回来，${userName.value}" else "未登录", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        // The login check comes first, so "永久会员" is shown only to logged-in users.
                        Text(
                            when {
                                !isLoggedIn.value -> "公众号口令登录，同步会员"
                                isVIP.value -> "永久会员"
                                else -> "普通用户 · 点击开通会员"
                            },
                            fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The logout button appears only when logged in, and it opens a confirmation
                    // dialog rather than logging out at once.
                    if (isLoggedIn.value) TextButton(onClick = ShowLogoutDialogAction(showLogoutDialog)) { Text("退出") }
                }
            }

            SettingsSection("检测") {
                // The host is looked up in allServers, not just visibleServers, so a hidden
                // built-in server still shows its name. A host with no match is shown as the
                // custom label plus the raw host.
                SettingsRow(
                    title = "STUN 服务器",
                    subtitle = STUNServer.allServers.firstOrNull { it.host == selectedServerHost.value }?.name ?: "自定义 ${selectedServerHost.value}",
                    icon = Icons.Default.Dns,
                    trailingIcon = Icons.Default.ChevronRight,
                    onClick = ShowServerPickerAction(showServerPicker),
                )
                Divider(modifier = Modifier.padding(start = 16.dp), color = Color.LightGray.copy(alpha = 0.3f))
                // Labels and actions are both mapped from NATDetectionProtocol.entries in the same
                // order, and the selection is the ordinal, so index i always refers to the same
                // entry.
                ChoiceRow("检测协议", NATDetectionProtocol.entries.map { it.displayName }, protocol.value.ordinal, NATDetectionProtocol.entries.map { SetDetectionProtocolAction(it) })
                Divider(modifier = Modifier.padding(start = 16.dp), color = Color.LightGray.copy(alpha = 0.3f))
                // Writes straight to StoreManager. The switch reflects the change once the
                // collected flow emits it.
                SwitchRow("NAT 类型显示中文名称", showChinese.value, { StoreManager.setShowChineseNATType(it) })
            }
            SettingsSection("外观") {
                // The labels are a fixed list of four, while the actions come from
                // AppTheme.entries. ChoiceRow indexes actions by label position, so the two must
                // keep the same length and order.
                ChoiceRow("主题", listOf("浅色", "深色", "跟随系统", "猫饭"), theme.value.ordinal, AppTheme.entries.map { { StoreManager.setAppTheme(it) } })
            }
            SettingsSection("标签", TagManagementRowContent(customTags, showTagManagement))
            SettingsSection("通用") {
                SettingsViewSectionContent(isLoggedIn, onPrivacyClick, context, showActivationDialog, showWechatLoginDialog, isCheckingUpdate)
            }
            // The clipboard manager is taken from the composition and handed to the contact rows.
            SettingsSection("联系我们", ContactRowsContent(context, LocalClipboardManager.current))
            SettingsSection("支持") {
                // Uses the same SponsorLinkLambda as the paywall's sponsor button.
                SettingsRow(title = "投喂支持", subtitle = "赞助开发者，获得永久会员", icon = Icons.Default.Favorite, badgeColor = Color(0xFFFF2D55), onClick = SponsorLinkLambda(context))
            }
        }
    }

    if (showServerPicker.value) {
        AlertDialog(
            onDismissRequest = HideServerPickerAction(showServerPicker),
            title = { Text("选择 STUN 服务器") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Only visible servers can be picked. The selected one shows a check mark
                    // because its host equals selectedServerHost.
                    STUNServer.visibleServers.forEach { server ->
                        ServerOption(server.name, server.host, selectedServerHost.value == server.host, SelectServerAction(server, isVIP, showPaywall, selectedServerHost, showServerPicker))
                    }
                    // The custom entry is listed only when a custom host is stored, and it is
                    // checked when that host is the selected one.
                    if (getCustomSTUNHost(customSTUNHost = customSTUNHost).isNotBlank()) {
                        ServerOption("自定义", customSTUNHost.value, selectedServerHost.value == customSTUNHost.value, SelectCustomServerAction(customSTUNHost, selectedServerHost, showServerPicker))
                    }
                    // Typing changes only customStunInput. Nothing is applied until the switch
                    // below is toggled.
                    OutlinedTextField(
                        value = customStunInput.value,
                        onValueChange = CustomStunInputChangeAction(customStunInput),
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        label = { Text("自定义 host:port") },
                        singleLine = true,
                    )
                    // The switch shows on only when a stored custom host exists and is currently
                    // selected. Toggling it hands the typed text, the selection state and the
                    // context to ApplyCustomStunAction.
                    SwitchRow(
                        "使用自定义服务器",
                        customSTUNHost.value.isNotBlank() && selectedServerHost.value == customSTUNHost.value,
                        ApplyCustomStunAction(customStunInput, selectedServerHost, context),
                    )
                }
            },
            confirmButton = { TextButton(onClick = HideServerPickerAction(showServerPicker)) { Text("完成") } },
        )
    }

    if (showTagManagement.value) {
        AlertDialog(
            onDismissRequest = { showTagManagement.value = false },
            title = { Text("标签管理") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("开关决定标签是否显示在首页", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    (NetworkTagManager.defaultTags + customTags.value).forEach { tag ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) leaves room for the delete icon. A tag is checked when it
                            // is in homeVisibleTags.
                            SwitchRow(tag, tag in homeVisibleTags.value, HomeVisibleSetter(tag), Modifier.weight(1f))
                            // Only custom tags get a delete button. A name present in both the
                            // default and custom lists is listed twice, because the lists are
                            // concatenated.
                            if (tag in customTags.value) {
                                IconButton(onClick = DeleteCustomTagAction(tag)) { Icon(Icons.Default.Delete, contentDescription = "删除 $tag") }
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = getNewTagName(newTagName = newTagName),
                            onValueChange = NewTagNameSetter(newTagName),
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("新标签名称") },
                            singleLine = true,
                        )
                        // Receives the VIP flag, a callback that opens the paywall, and the name
                        // state. That state is also what the text field beside it edits.
                        AddCustomTagButton(getIsVIP(isVIP = isVIP), context, { setShowPaywall(showPaywall = showPaywall, show = true) }, newTagName)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showTagManagement.value = false }) { Text("完成") } },
        )
    }

    // On success the dialog closes first, and then the toast greets the user by the name passed
    // back.
    if (showWechatLoginDialog.value) {
        WechatMemberLoginDialog(
            onDismiss = { setShowWechatLoginDialog(showWechatLoginDialog = showWechatLoginDialog, show = false) },
            onSuccess = { name ->
                setShowWechatLoginDialog(showWechatLoginDialog = showWechatLoginDialog, show = false)
                showToast(context, "登录成功，欢迎 $name")
            },
        )
    }

    // Both dismiss paths use HideLogoutDialogAction. Only the confirm button goes through
    // LogoutAction.
    if (showLogoutDialog.value) {
        AlertDialog(
            onDismissRequest = HideLogoutDialogAction(showLogoutDialog),
            title = { Text("退出登录") },
            text = { Text("退出后本机不再同步会员状态，确定退出吗？") },
            confirmButton = { TextButton(onClick = LogoutAction(showLogoutDialog)) { Text("确定退出") } },
            dismissButton = { TextButton(onClick = HideLogoutDialogAction(showLogoutDialog)) { Text("取消") } },
        )
    }

    // Dismissing or choosing "稍后" only hides the dialog. The claimable flag is unchanged, so the
    // effect above does not reopen it until that flag changes.
    if (showClaimCodeDialog.value) {
        AlertDialog(
            onDismissRequest = HideClaimCodeDialogAction(showClaimCodeDialog),
            title = { Text("绑定 Android 永久会员") },
            text = {
                Column {
                    Text("你的账号有一个可绑定的激活码，绑定后本机即可使用全部会员功能。")
                    claimCodeError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                }
            },
            confirmButton = {
                Button(onClick = ClaimCodeClickAction(memberScope, showClaimCodeDialog, claimCodeError, isClaimingCode, context), enabled = !getIsClaimingCode(isClaimingCode = isClaimingCode)) {
                    // The button above is disabled while a claim is running, and this content
                    // reads the same flag.
                    ClaimButtonContent(isClaimingCode)
                }
            },
            dismissButton = { TextButton(onClick = HideClaimCodeDialogAction(showClaimCodeDialog)) { Text("稍后") } },
        )
    }

    // Opened without a prefilled code. Unlike the paywall, success clears this dialog's own flag
    // and leaves the settings screen open.
    if (showActivationDialog.value) {
        ActivationCodeDialog(null, { showActivationDialog.value = false }) {
            showActivationDialog.value = false
            showToast(context, "激活成功，感谢支持！")
        }
    }

    // A null code means the paywall opens with its activation dialog closed.
    if (showPaywall.value) {
        PaywallView(onClose = { setShowPaywall(showPaywall = showPaywall, show = false) }, initialRegistrationCode = null)
    }
}

/**
 * A settings row with the host as subtitle and a check mark only when selected.
 */
@Composable
private fun ServerOption(name: String, host: String, selected: Boolean, onClick: () -> Unit) {
    SettingsRow(title = name, subtitle = host, trailingIcon = if (selected) Icons.Default.Check else null, onClick = onClick)
}

/**
 * The number of chips comes from labels, and each chip runs actions at the same index, so actions
 * must be at least as long as labels. A selected index outside the range, such as -1, highlights
 * no chip.
 */
@Composable
private fun ChoiceRow(title: String, labels: List<String>, selected: Int, actions: List<() -> Unit>) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(title, fontSize = 16.sp)
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            labels.forEachIndexed { i, label ->
                val on = i == selected
                // The selected chip uses the primary colours, and the others use surfaceVariant
                // with onSurface text.
                Surface(
                    onClick = actions[i],
                    shape = RoundedCornerShape(50),
                    color = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                    contentColor = if (on) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                ) {
                    Text(label, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), fontSize = 14.sp)
                }
            }
        }
    }
}
