/*
 * Closes the logout confirmation dialog by clearing its shared flag, without logging out.
 */
package com.lormetra.android.ui.settings

import androidx.compose.runtime.MutableState

internal class HideLogoutDialogAction(
    private val showLogoutDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = false
    }

}
