/*
 * Binds the owned activation code through the member manager and shows the result in shared dialog
 * state: success closes the dialog and shows a toast, while failure stores the error message for
 * display.
 */
package com.lormetra.android.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lormetra.android.logic.MemberAuthManager

internal suspend fun claimActivationCode(
    showClaimCodeDialog: MutableState<Boolean>,
    context: Context,
    claimCodeError: MutableState<String?>,
    isClaimingCode: MutableState<Boolean>
) {
    val result = MemberAuthManager.claimOwnedActivationCode()
    result.exceptionOrNull().let { error ->
        if (error == null) {
            setShowClaimCodeDialog(showClaimCodeDialog = showClaimCodeDialog, show = false)
            showToast(context = context, message = "Android 永久会员已绑定")
        } else {
            setClaimCodeError(claimCodeError, (error.message ?: "绑定失败，请稍后重试"))
        }
    }
    // This runs after either outcome and clears the in-progress flag that ClaimCodeClickAction set
    // before launching.
    setIsClaimingCode(isClaimingCode, false)
}
