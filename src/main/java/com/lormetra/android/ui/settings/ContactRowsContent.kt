package com.lormetra.android.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

/**
 * 网站 / 公众号两个 Row:网站点击用浏览器打开;公众号点击复制名称并 Toast 提示。
 */
internal fun ContactRowsContent(
    context: Context,
    clipboardManager: ClipboardManager,
): @Composable ColumnScope.() -> Unit = {
    SettingsRow(
        title = "网站",
        subtitle = "https://website.example",
        badgeColor = Color.Gray,
        showBadge = false,
        trailingIcon = Icons.Default.Link,
        onClick = {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example"))
            context.startActivity(intent)
        },
    )
    Divider(
        modifier = Modifier.padding(start = 16.dp),
        color = Color.LightGray.copy(alpha = 0.3f),
    )
    SettingsRow(
        title = "公众号",
        subtitle = "@示例账号",
        badgeColor = Color.Gray,
        showBadge = false,
        trailingIcon = Icons.Default.ContentCopy,
        onClick = {
            clipboardManager.setText(AnnotatedString("@示例账号"))
            showToast(context, "已复制，请到微信搜索！")
        },
    )
}
