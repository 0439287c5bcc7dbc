/*
 * Builds a plain-text ACTION_SEND intent that carries a download link, then wraps it in the system
 * chooser so the user picks the target app each time.
 */
package com.lormetra.android.ui.settings

import android.content.Context

/**
 * 分享应用的点击回调:弹出系统分享选择器。
 */
internal class ShareAppAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val sendIntent = android.content.Intent().apply {
            action = android.content.Intent.ACTION_SEND
            putExtra(
                android.content.Intent.EXTRA_TEXT,
                "我正在使用 LormeTra 检测网络环境，推荐你也试试！下载地址：https://website.example/lormetra",
            )
            // The text/plain type limits the chooser to apps that accept plain text.
            type = "text/plain"
        }
        val shareIntent = android.content.Intent.createChooser(sendIntent, "分享 LormeTra 给朋友")
        context.startActivity(shareIntent)
    }
}
