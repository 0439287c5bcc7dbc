/*
 * Closes the claim-code dialog by setting its shared visibility flag to false, with no other
 * effect.
 */
package com.lormetra.android.ui.settings

import androidx.compose.runtime.MutableState

internal class HideClaimCodeDialogAction(
    private val showClaimCodeDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        setShowClaimCodeDialog(showClaimCodeDialog = showClaimCodeDialog, show = false)
    }
}
