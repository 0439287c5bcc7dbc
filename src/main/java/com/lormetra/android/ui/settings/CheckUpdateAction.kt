/*
 * Runs an update check and shows a Toast from whichever callback fires: a fixed up-to-date
 * message, or the text passed to the second callback.
 */
package com.lormetra.android.ui.settings

import android.content.Context
import com.lormetra.android.logic.UpdateManager

/**
 * 检查更新的点击回调:已是最新或出错时 Toast 提示。
 */
internal class CheckUpdateAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        UpdateManager.checkForUpdates(
            true,
            { showToast(context, "当前已是最新版本") },
            { msg -> showToast(context, msg) },
        )
    }
}
