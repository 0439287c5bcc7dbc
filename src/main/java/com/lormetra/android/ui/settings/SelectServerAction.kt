/*
 * Handles a tap on a listed STUN server. If the server is VIP-only and the user is not VIP, the
 * paywall opens and the picker stays open. Otherwise the host is saved to screen state and to the
 * store manager, and the picker closes.
 */
package com.lormetra.android.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lormetra.android.data.STUNServer
import com.lormetra.android.logic.StoreManager

internal class SelectServerAction(
    private val server: STUNServer,
    private val isVIP: State<Boolean>,
    private val showPaywall: MutableState<Boolean>,
    private val selectedServerHost: MutableState<String>,
    private val showServerPicker: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        if (server.isVIP && !getIsVIP(isVIP = isVIP)) {
            setShowPaywall(showPaywall = showPaywall, show = true)
        } else {
            setSelectedServerHost(selectedServerHost, server.host)
            StoreManager.setSelectedServerHost(host = server.host)
            setShowServerPicker(showServerPicker = showServerPicker, show = false)
        }
    }
}
