/*
 * Shows the membership overlay as a full-screen dialog with a fixed feature list, a sponsor button
 * and a redeem link, and can layer a login dialog or an activation dialog on top of it. VIP and
 * login status come from StoreManager and MemberAuthManager flows, which are collected as Compose
 * state, so the headline, the button label and the promo badge update while the overlay is open.
 * The redeem link hands the login state and both dialog flags to LoginOrActivateLambda. A
 * successful login closes the login dialog and opens the activation dialog. A successful
 * activation shows a toast and calls onClose. A code passed in opens the activation dialog
 * immediately, with the code already filled in.
 */
package com.lormetra.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lormetra.android.R
import com.lormetra.android.logic.MemberAuthManager
import com.lormetra.android.logic.StoreManager
import com.lormetra.android.ui.theme.MaxOrange
import kotlinx.coroutines.launch

/**
 * Four fixed rows, drawn in list order on the feature card whether or not the user is VIP. Each
 * entry supplies the icon, text and tint that the loop below reads.
 */
private val planFeatures = listOf(
    PlanFeature(Icons.Default.AllInclusive, "不限次数检测（免费每天 3 次）", MaxOrange),
    PlanFeature(Icons.Default.Dns, "会员专属 STUN 服务器", Color(0xFF007AFF)),
    PlanFeature(Icons.Default.LocalOffer, "不限数量的自定义网络标签", Color(0xFF34C759)),
    PlanFeature(Icons.AutoMirrored.Filled.MenuBook, "全部 NAT 优化教程", Color(0xFFAF52DE)),
)

/** Full-screen membership overlay; a code given (deep link) opens the activation dialog with it. */
@Composable
fun PaywallView(onClose: () -> Unit, initialRegistrationCode: String?) {
    val context = LocalContext.current
    val isVIP = StoreManager.isVIP.collectAsState()
    val isLoggedIn = MemberAuthManager.isLoggedIn.collectAsState()
    // Keyed on the code, so a different code rebuilds this state. A null code starts the dialog
    // closed, and any non-null code starts it open. For example, opening with "A1" and then with
    // "B2" reopens the dialog even if the user had dismissed it.
    val showActivationDialog = remember(initialRegistrationCode) { mutableStateOf(initialRegistrationCode != null) }
    // Starts closed and is opened only through the flags handed to the redeem link's lambda.
    val showWechatLoginDialog = remember { mutableStateOf(false) }
    // Turning off the platform default width lets the Surface below fill the screen. Dismissing by
    // back or outside tap calls onClose, the same as the close button.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Padding comes after verticalScroll, so the padding scrolls together with the
            // content.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Aligned to End inside a centre-aligned column, which puts the close button at
                // the top right.
                IconButton(onClick = onClose, modifier = Modifier.align(Alignment.End)) { Icon(Icons.Default.Close, contentDescription = "关闭会员页") }
                Icon(ImageVector.vectorResource(R.drawable.ic_lock_open_right), contentDescription = null, modifier = Modifier.size(56.dp), tint = MaxOrange)
                Text(if (isVIP.value) "你已是永久会员" else "解锁永久会员", fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(20.dp))
                Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        planFeatures.forEach { feature ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(feature.icon, contentDescription = null, tint = feature.color)
                                Spacer(Modifier.width(12.dp))
                                Text(feature.text, fontSize = 15.sp)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
                // The badge appears only for non-VIP users. A 50 percent corner radius turns the
                // surface into a pill. The lambda object is built and then invoked at once, during
                // composition.
                if (!isVIP.value) Surface(shape = RoundedCornerShape(50), color = Color(0xFFFF3B30)) { PromoBadgeLambda("一次赞助 永久有效")() }
                Spacer(Modifier.height(8.dp))
                // The sponsor button is shown for VIP users too. Only its label changes, through
                // ButtonLabelLambda, which is invoked with the button's RowScope as this.
                Button(
                    onClick = SponsorLinkLambda(context),
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(containerColor = MaxOrange),
                ) { ButtonLabelLambda(isVIP = isVIP.value)(this) }
                Text("赞助后获得激活码，登录后在此兑换", Modifier.padding(top = 8.dp), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                TextButton(onClick = LoginOrActivateLambda(isLoggedIn, showActivationDialog, showWechatLoginDialog)) { Text("已有激活码？立即兑换") }
            }
        }
        // Declared inside the Dialog content, so it draws above the overlay's Surface. The success
        // callback ignores the code it receives and does not clear showActivationDialog; it shows
        // the toast and calls onClose instead.
        if (showActivationDialog.value) {
            ActivationCodeDialog(initialRegistrationCode, { showActivationDialog.value = false }) {
                showToast(context, "激活成功，感谢支持！")
                onClose()
            }
        }
        if (showWechatLoginDialog.value) {
            // On login success the login flag is cleared and then the activation flag is set. This
            // moves the user straight on to redeeming a code. The string passed to onSuccess is
            // not used here.
            PaywallLoginDialog({ showWechatLoginDialog.value = false }) {
                showWechatLoginDialog.value = false
                showActivationDialog.value = true
            }
        }
    }
}

/** Redeems a code through attemptActivation; the refusal shows as a toast. */
@Composable
internal fun ActivationCodeDialog(initialCode: String?, onDismiss: () -> Unit, onActivate: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Prefilled with initialCode, or empty when it is null. The key makes a new initialCode
    // replace whatever was typed.
    val code = remember(initialCode) { mutableStateOf(initialCode ?: "") }
    // While true, both the text field and the Activate button are disabled.
    val isLoading = remember { mutableStateOf(false) }
    // Activate stays disabled while the code is blank or whitespace-only, or while a request is
    // running.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("App 兑换") },
        text = { OutlinedTextField(code.value, ActivationCodeLambda(code), label = { Text("激活码") }, singleLine = true, enabled = !isLoading.value) },
        confirmButton = {
            Button(
                onClick = ActivationAttemptLambda {
                    // The flag is set before the coroutine is launched, so the button is already
                    // disabled on the next recomposition. Nothing in this function sets it back to
                    // false; the flag is passed on to attemptActivation.
                    isLoading.value = true
                    // The scope comes from rememberCoroutineScope, so the launched attempt is
                    // cancelled if the dialog leaves composition.
                    scope.launch { attemptActivation(code, isLoading, onActivate, context) }
                },
                enabled = code.value.isNotBlank() && !isLoading.value,
            ) { Text("激活") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * A login dialog that takes a 6-character code. WechatLoginClickAction is given the code, the
 * loading and error states, and onSuccess.
 */
@Composable
private fun PaywallLoginDialog(onDismiss: () -> Unit, onSuccess: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    // Null hides the error line. The same state is passed to CodeInputHandler and to the click
    // action.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("登录后兑换") },
        text = {
            Column {
                Text("关注「示例公众号」，按设置页登录框里的步骤取得 6 位码后填在下面。", fontSize = 13.sp)
                // The NumberPassword keyboard shows a digit pad and masks what is typed.
                OutlinedTextField(code.value, CodeInputHandler(code, errorMessage), placeholder = { Text("6 位码") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            Button(onClick = WechatLoginClickAction(scope, isLoading, onSuccess, code, errorMessage), enabled = code.value.length == 6 && !isLoading.value) {
                // The button above is enabled only at exactly 6 characters, counted with length
                // rather than as digits, and only when not loading. The label reads the loading
                // flag.
                WechatLoginButtonLabel(isLoading)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
