/*
 * Routes one tap to one of two dialogs by setting a Compose flag, and reads the login state fresh
 * on every tap.
 */
package com.lormetra.android.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * 点击回调:已登录时打开激活对话框,否则打开微信登录对话框。
 */
internal class ActivationOrLoginAction(
    private val isLoggedIn: State<Boolean>,
    private val showActivationDialog: MutableState<Boolean>,
    private val showWechatLoginDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only one flag is set per call and neither is reset here, so each dialog must clear its own
     * flag when it closes.
     */
    override fun invoke() {
        if (isLoggedIn.value) {
            showActivationDialog.value = true
        } else {
            showWechatLoginDialog.value = true
        }
    }
}
