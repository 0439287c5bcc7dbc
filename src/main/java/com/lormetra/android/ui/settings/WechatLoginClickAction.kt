/*
 * Starts a WeChat-code login on click by setting the loading flag, then running
 * loginWithWechatCode in the given coroutine scope.
 */
package com.lormetra.android.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WechatLoginClickAction(
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val onSuccess: (String) -> Unit,
    private val code: MutableState<String>,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Set before launching so the spinner appears at once. loginWithWechatCode resets it when
        // done.
        isLoading.value = true
        scope.launch {
            loginWithWechatCode(onSuccess, code, errorMessage, isLoading)
        }
    }

}
