package com.lormetra.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.lormetra.android.logic.UpdateManager

/**
 * Shared composable lambdas for the update dialog; `laterButton` uses `laterButtonText` as its
 * button content.
 */
internal object ComposableSingletonsMainActivity {
    // 更新对话框中"稍后"按钮的文字
    val laterButtonText: @Composable RowScope.() -> Unit = {
        Text("稍后")
    }

    // "稍后"按钮：忽略本次更新
    val laterButton: @Composable () -> Unit = {
        TextButton(onClick = { UpdateManager.dismissUpdate() }, content = laterButtonText)
    }

    // 更新对话框中"立即更新"按钮的文字
    val updateNowButtonText: @Composable RowScope.() -> Unit = {
        Text("立即更新")
    }
}
