/*
 * Picks one STUN server by persisting its host through StoreManager, mirroring the host into UI
 * state and then closing the picker.
 */
package com.lormetra.android.ui.home

import androidx.compose.runtime.MutableState
import com.lormetra.android.data.STUNServer
import com.lormetra.android.logic.StoreManager

internal class SelectServerAction(private val server: STUNServer,
                                 private val selectedServerHostDelegate: MutableState<String>,
                                 private val showServerPickerDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Only the host string is saved. The store and the UI state receive the same value, so
        // they agree after the click.
        StoreManager.setSelectedServerHost(server.host)
        selectedServerHostDelegate.value = server.host
        showServerPickerDelegate.value = false
    }
}
