/*
 * Starts an activation-code claim. It marks the claim as in progress and clears any old error at
 * once, then launches claimActivationCode in the given scope, which clears the flag again when it
 * ends.
 */
package com.lormetra.android.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClaimCodeClickAction(
    private val memberScope: CoroutineScope,
    private val showClaimCodeDialog: MutableState<Boolean>,
    private val claimCodeError: MutableState<String?>,
    private val isClaimingCode: MutableState<Boolean>,
    private val context: Context
) : Function0<Unit> {
    override fun invoke() {
        setIsClaimingCode(isClaimingCode, true)
        setClaimCodeError(claimCodeError, null)
        memberScope.launch {
            claimActivationCode(showClaimCodeDialog, context, claimCodeError, isClaimingCode)
        }
    }
}
