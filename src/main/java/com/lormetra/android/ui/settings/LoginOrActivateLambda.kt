/*
 * On click, opens the activation dialog when logged in, otherwise the WeChat login dialog.
 */
package com.lormetra.android.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class LoginOrActivateLambda(
    private val isLoggedInDelegate: State<Boolean>,
    private val showActivationDialogDelegate: MutableState<Boolean>,
    private val showWechatLoginDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Read at click time; neither flag is reset here.
        if (isLoggedInDelegate.value) {
            showActivationDialogDelegate.value = true
        } else {
            showWechatLoginDialogDelegate.value = true
        }
    }
}
