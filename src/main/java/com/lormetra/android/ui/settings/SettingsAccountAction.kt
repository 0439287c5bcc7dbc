/*
 * Routes a tap on the account row by status. A logged-out user gets the login dialog, and a
 * logged-in non-VIP user gets the paywall. For a logged-in VIP user, nothing happens.
 */
package com.lormetra.android.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class SettingsAccountAction(
    private val isLoggedIn: State<Boolean>,
    private val showWechatLoginDialog: MutableState<Boolean>,
    private val isVIP: State<Boolean>,
    private val showPaywall: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        if (!getIsLoggedIn(isLoggedIn = isLoggedIn)) {
            setShowWechatLoginDialog(showWechatLoginDialog = showWechatLoginDialog, show = true)
        } else if (!getIsVIP(isVIP = isVIP)) {
            setShowPaywall(showPaywall = showPaywall, show = true)
        }
    }
}
