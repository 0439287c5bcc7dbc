/*
 * Opens the server picker by setting a shared Compose flag; nothing here resets it, so the picker
 * must clear it when it closes.
 */
package com.lormetra.android.ui.settings

import androidx.compose.runtime.MutableState

/**
 * 点击回调 = { showServerPicker.value = true },打开服务器选择。
 */
internal class ShowServerPickerAction(
    private val showServerPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showServerPicker.value = true
    }
}
