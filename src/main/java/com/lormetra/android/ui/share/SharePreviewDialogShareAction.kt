/*
 * Acts as a click handler: when a share view has been published, it logs a share event tagged with
 * the protocol name in lower case, captures the view to a bitmap, shares it and then dismisses the
 * dialog.
 */
package com.lormetra.android.ui.share

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import com.lormetra.android.logic.NATDetectionProtocol
import com.lormetra.android.logic.StatManager
import java.util.Locale

/**
 * 分享按钮点击逻辑：捕获当前分享视图并分享截图，随后关闭对话框。
 */
internal class SharePreviewDialogShareAction(
    private val shareViewRef: MutableState<View?>,
    private val detectionProtocol: NATDetectionProtocol,
    private val context: Context,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val currentView = shareViewRef.value
        // With no view published yet, the click does nothing and the dialog stays open.
        if (currentView != null) {
            val protocol = detectionProtocol.name.lowercase(Locale.ROOT)
            StatManager.logEvent("share_sheet_open", mapOf("protocol" to protocol))
            val bitmap = captureView(currentView)
            shareBitmap(context, bitmap)
            onDismiss()
        }
    }
}
