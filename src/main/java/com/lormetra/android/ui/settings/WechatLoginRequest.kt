/*
 * Sends the entered code to MemberAuthManager and routes the returned Result. Success passes its
 * string to onSuccess, and failure fills the error message.
 */
package com.lormetra.android.ui.settings

import androidx.compose.runtime.MutableState
import com.lormetra.android.logic.MemberAuthManager

internal suspend fun loginWithWechatCode(
    onSuccess: (String) -> Unit,
    code: MutableState<String>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    MemberAuthManager.loginWithWechatCode(code.value)
        .onSuccess(onSuccess)
        .onFailure {
            // Uses a fixed message when the exception carries none.
            errorMessage.value = it.message ?: "登录失败，请稍后重试"
        }
    // Runs after either branch, so loading ends on success and on failure.
    isLoading.value = false
}
