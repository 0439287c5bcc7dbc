package com.lormetra.android.ui.settings

import androidx.compose.runtime.MutableState

/**
 * 自定义 STUN Host:Port 输入框的 onChange 回调:每次键入直接
 * 更新 customStunInput 状态。
 */
internal class CustomStunInputChangeAction(
    private val customStunInput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        // The raw text is stored without checks; ApplyCustomStunAction parses it.
        customStunInput.value = input
    }
}
