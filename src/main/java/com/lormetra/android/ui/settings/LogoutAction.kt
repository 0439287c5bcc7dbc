/*
 * Logs the member out through MemberAuthManager, then hides the confirmation dialog.
 */
package com.lormetra.android.ui.settings

import androidx.compose.runtime.MutableState
import com.lormetra.android.logic.MemberAuthManager

internal class LogoutAction(
    private val showLogoutDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The dialog flag is cleared only after logout() returns.
        MemberAuthManager.logout()
        showLogoutDialog.value = false
    }

}
