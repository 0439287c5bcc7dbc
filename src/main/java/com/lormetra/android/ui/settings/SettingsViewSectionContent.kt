/*
 * Lays out four settings rows (share, redemption, update check and privacy) inside the caller's
 * Column, separated by faint dividers inset 16 dp. Each clickable row gets an action object built
 * from the passed context or state.
 */
package com.lormetra.android.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.SettingsViewSectionContent(
    isLoggedIn: State<Boolean>,
    onNavigateToPrivacy: () -> Unit,
    context: Context,
    showActivationDialog: MutableState<Boolean>,
    showWechatLoginDialog: MutableState<Boolean>,
    isCheckingUpdate: State<Boolean>
) {
    // ShareAppAction and CheckUpdateAction are constructed anew on every recomposition, unlike the
    // remembered redemption action below.
    SettingsRow(title = "分享给朋友", icon = Icons.Default.Share, onClick = ShareAppAction(context))
    Divider(modifier = Modifier.padding(start = 16.dp), color = Color.LightGray.copy(alpha = 0.3f))

    SettingsRow(
        title = "App 兑换",
        icon = Icons.Default.ConfirmationNumber,
        onClick = remember(isLoggedIn) { ActivationOrLoginAction(isLoggedIn, showActivationDialog, showWechatLoginDialog) }
    )
    Divider(modifier = Modifier.padding(start = 16.dp), color = Color.LightGray.copy(alpha = 0.3f))

    // Reading isCheckingUpdate.value subscribes this composable, so the subtitle switches to the
    // checking text while a check runs. Otherwise it shows the fixed version label.
    SettingsRow(title = "检查更新", subtitle = if (isCheckingUpdate.value) "检查中..." else "当前 1.0.7", icon = Icons.Default.ChevronRight, onClick = CheckUpdateAction(context))
    Divider(modifier = Modifier.padding(start = 16.dp), color = Color.LightGray.copy(alpha = 0.3f))

    // The privacy row has no icon and hands clicks straight to the caller's navigation callback.
    SettingsRow(title = "隐私协议", onClick = onNavigateToPrivacy)
}
