/*
 * Shows a dialog where the user signs in or registers by typing a six-digit code. The user gets
 * the code from a WeChat official account shown as a QR code. WechatMemberLoginDialog owns three
 * remembered states: the code text, the loading flag and the error message. It passes them by
 * reference to a content object whose invoke() draws the UI and writes back to the same states.
 * The login button launches a coroutine that calls MemberAuthManager.loginWithWechatCode and
 * either forwards the member name to onSuccess or stores an error to show. While loading, the
 * field, the button, the close icon and dialog dismissal are all disabled.
 */
package com.lormetra.android.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.lormetra.android.R
import com.lormetra.android.logic.MemberAuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A composable lambda written as a class, so the dialog body can be built from explicit state
 * holders and callbacks. It keeps no state of its own; every value it reads or writes lives in the
 * MutableState objects passed in.
 */
private class WechatMemberLoginDialogContent(
    private val onDismiss: () -> Unit,
    private val clipboard: ClipboardManager,
    private val code: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val scope: CoroutineScope,
    private val onSuccess: (String) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val wechatGreen = Color(0xFF07C160)
        // Both tints reuse the base color at 8% and 18% alpha, so the steps card keeps its hue and
        // is only lighter.
        val wechatGreenSoft = wechatGreen.copy(alpha = 0.08f)
        val wechatGreenBorder = wechatGreen.copy(alpha = 0.18f)
        // The column scrolls so the whole form stays reachable when it is taller than the dialog,
        // for example when the keyboard is open.
        val dialogScrollState = rememberScrollState()
        // The Box stacks the close button over the top-end corner of the scrolling column rather
        // than placing it in the flow.
        Box(modifier = Modifier) {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(dialogScrollState).padding(horizontal = 24.dp, vertical = 22.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                Image(painter = painterResource(R.drawable.app_logo), contentDescription = "\u732b\u70b9\u996d", modifier = Modifier.size(58.dp))
                Spacer(modifier = Modifier.height(10.dp))
                Text("\u5fae\u4fe1\u516c\u4f17\u53f7\u767b\u5f55", fontSize = 23.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(6.dp))
                Text("\u767b\u5f55\u540e\u81ea\u52a8\u540c\u6b65\u7f51\u7ad9\u4f1a\u5458\uff0c\u6362\u673a\u6216\u91cd\u88c5\u4e5f\u80fd\u6062\u590d", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(modifier = Modifier.height(16.dp))
                Surface(shape = RoundedCornerShape(14.dp), color = wechatGreenSoft, border = BorderStroke(1.dp, wechatGreenBorder)) {
                    WechatSteps()
                }
                Spacer(modifier = Modifier.height(14.dp))
                Surface(shape = RoundedCornerShape(14.dp), color = Color.White, shadowElevation = 2.dp) {
                    Image(painter = painterResource(R.drawable.wechat_mp_qr), contentDescription = "\u731eMyNat\u516c\u4f17\u53f7\u4e8c\u7ef4\u7801", modifier = Modifier.size(160.dp).padding(8.dp), contentScale = ContentScale.Fit)
                }
                Spacer(modifier = Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Icon(imageVector = Icons.Filled.Chat, contentDescription = null, modifier = Modifier.size(20.dp), tint = wechatGreen)
                    Spacer(modifier = Modifier.width(7.dp))
                    Text("\u5173\u6ce8\u540e\u53d1\u9001 ", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("\u300c\u9a8c\u8bc1\u7801\u300d", fontSize = 14.sp, color = Color(0xFFE53935), fontWeight = FontWeight.Bold)
                    Text(" \u83b7\u53d6\u5bc6\u7801", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Copies the constant's text as-is; nothing else in this dialog reads the
                // clipboard back.
                TextButton(onClick = { clipboard.setText(AnnotatedString(MP_ORIGINAL_ID)) }) {
                    Text("\u590d\u5236\u516c\u4f17\u53f7ID")
                }
                // Example: pasting "12a 34567" filters to "1234567" and then takes "123456", so
                // the field can never hold a non-digit or more than six characters.
                OutlinedTextField(value = code.value, onValueChange = { value ->
                    // Keep at most six digits and clear any previous error
                    code.value = value.filter { c -> c.isDigit() }.take(6)
                    errorMessage.value = null
                }, modifier = Modifier.fillMaxWidth(), enabled = !isLoading.value, placeholder = { Text("\u8bf7\u8f93\u51656\u4f4d\u6570\u5b57\u53e3\u4ee4") }, leadingIcon = { Icon(imageVector = Icons.Filled.Chat, contentDescription = null) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true, shape = RoundedCornerShape(14.dp))
                // Nothing is drawn when the error is null. It is cleared both by editing the code
                // and by starting a new attempt.
                errorMessage.value?.let { msg ->
                    Spacer(modifier = Modifier.height(7.dp))
                    Text(text = msg, fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
                }
                Spacer(modifier = Modifier.height(14.dp))
                Button(onClick = {
                    scope.launch {
                        // The loading flag is set before the call so that the field, the button,
                        // the close icon and the dismiss request are all locked for the whole
                        // request.
                        isLoading.value = true
                        errorMessage.value = null

                        // On success the member name goes straight to the caller's onSuccess. On
                        // failure the exception message is shown, or a fixed fallback text when
                        // the message is null. onSuccess runs before the loading flag is reset.
                        MemberAuthManager.loginWithWechatCode(code.value).onSuccess { memberName -> onSuccess(memberName) }.onFailure { error -> errorMessage.value = error.message ?: "\u767b\u5f55\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5" }
                        // Reached after either branch, so the form unlocks again and a failed code
                        // can be edited and resent.
                        isLoading.value = false
                    }
                }, modifier = Modifier.fillMaxWidth().height(50.dp), enabled = code.value.length == 6 && !isLoading.value, shape = RoundedCornerShape(50)) {
                    // The spinner takes the label's place inside the same button, so the layout
                    // does not jump while loading.
                    if (isLoading.value) {
                        CircularProgressIndicator(modifier = Modifier.size(19.dp), strokeWidth = 2.4.dp, color = Color.White)
                    } else {
                        Text("\u767b\u5f55 / \u6ce8\u518c")
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
                Text("\u65b0\u7528\u6237\u767b\u5f55\u4f1a\u81ea\u52a8\u751f\u6210\u4e13\u5c5e\u7f51\u7edc\u79f0\u53f7", fontSize = 12.sp, color = Color(0xFFED9A19))
            }
            // Disabled while loading, matching the guard on onDismissRequest. Neither the icon nor
            // a back press or outside tap can close the dialog mid-request.
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp), enabled = !isLoading.value) {
                Icon(imageVector = Icons.Filled.Close, contentDescription = "\u5173\u95ed")
            }
        }
    }
}

/** The official account's original ID (gh_…), copied for searching it in WeChat. */
const val MP_ORIGINAL_ID = "gh_000000000000"

/**
 * Draws the numbered instructions and a copy button inside the tinted card.
 */
@Composable
private fun WechatSteps() {
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
        // forEachIndexed counts from zero, so i + 1 gives the shown numbers 1, 2 and 3.
        listOf("扫描下方二维码，关注「示例公众号」", "按二维码下方的提示取得 6 位码", "把 6 位码填入下方输入框").forEachIndexed { i, step ->
            Text("${i + 1}. $step", fontSize = 13.sp, modifier = Modifier.padding(vertical = 2.dp))
        }
        // The click action is built from the clipboard manager of the current composition.
        TextButton(onClick = CopyClipboardTextAction(LocalClipboardManager.current)) { Text("复制公众号名称") }
    }
}

/** The official-account login dialog; onSuccess gets the member's name. */
@Composable
internal fun WechatMemberLoginDialog(onDismiss: () -> Unit, onSuccess: (String) -> Unit) {
    // Remembered so the typed code, loading flag and error survive recomposition. They are shared
    // by reference with the content object, so its writes also recompose this function.
    val code = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // A new content object is made on each recomposition, but it wraps the same remembered states
    // and the same remembered scope, so nothing is lost. The scope is tied to this composition.
    val content = WechatMemberLoginDialogContent(onDismiss, LocalClipboardManager.current, code, isLoading, errorMessage, rememberCoroutineScope(), onSuccess)
    // A back press or outside tap is ignored while a login is in progress.
    Dialog(onDismissRequest = { if (!isLoading.value) onDismiss() }) {
        Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface) { content() }
    }
}
