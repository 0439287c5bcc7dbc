/*
 * Opens the logout dialog by setting its shared visibility flag to true when invoked.
 */
package com.lormetra.android.ui.settings

import androidx.compose.runtime.MutableState

internal class ShowLogoutDialogAction(
    private val showLogoutDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        setShowLogoutDialog(showLogoutDialog = showLogoutDialog, show = true)
    }
}
