package com.lormetra.android.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lormetra.android.data.NetworkTagManager

/**
 * 标签管理 Row:subtitle 显示 (默认 + 自定义) 标签总数;点击时打开标签管理。
 */
internal fun TagManagementRowContent(
    customTags: State<List<String>>,
    showTagManagement: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    SettingsRow(
        icon = Icons.Default.LocalOffer,
        title = "标签管理",
        subtitle = "${NetworkTagManager.defaultTags.size + customTags.value.size} 个",
        trailingIcon = Icons.Default.ChevronRight,
        onClick = { showTagManagement.value = true },
    )
}
