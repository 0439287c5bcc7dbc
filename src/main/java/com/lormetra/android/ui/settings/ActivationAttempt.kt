/*
 * Redeems the code held in state, ends loading, then passes the code to onActivate or shows a long
 * toast with the error.
 */
package com.lormetra.android.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lormetra.android.logic.MemberAuthManager

suspend fun attemptActivation(
    codeDelegate: MutableState<String>,
    isLoadingDelegate: MutableState<Boolean>,
    onActivate: (String) -> Unit,
    context: Context,
) {
    val result = MemberAuthManager.redeemActivationCode(codeDelegate.value)
    // Cleared before branching, so loading ends on both success and failure.
    isLoadingDelegate.value = false
    result
        .onSuccess {
            onActivate(codeDelegate.value)
        }
        .onFailure { error ->
            Toast.makeText(context, error.message ?: "激活失败", Toast.LENGTH_LONG).show()
        }
}
