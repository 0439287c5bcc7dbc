/*
 * Applies the user-entered STUN host as the selected server, both in screen state and through the
 * store manager, then closes the picker. Unlike SelectServerAction, it makes no VIP check.
 */
package com.lormetra.android.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lormetra.android.logic.StoreManager

internal class SelectCustomServerAction(
    private val customSTUNHost: State<String>,
    private val selectedServerHost: MutableState<String>,
    private val showServerPicker: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        setSelectedServerHost(selectedServerHost, getCustomSTUNHost(customSTUNHost = customSTUNHost))
        StoreManager.setSelectedServerHost(host = getCustomSTUNHost(customSTUNHost = customSTUNHost))
        setShowServerPicker(showServerPicker = showServerPicker, show = false)
    }
}
