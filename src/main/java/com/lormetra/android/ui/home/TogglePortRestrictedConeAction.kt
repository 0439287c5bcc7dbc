/*
 * Toggles the port-restricted-cone entry between open and closed. The shared nullable value means
 * only one NAT type is expanded at a time.
 */
package com.lormetra.android.ui.home

import androidx.compose.runtime.MutableState
import com.lormetra.android.logic.NATType

internal class TogglePortRestrictedConeAction(private val expandedTypeDelegate: MutableState<NATType?>) : () -> Unit {
    override fun invoke() {
        expandedTypeDelegate.value = if (expandedTypeDelegate.value == NATType.PORT_RESTRICTED_CONE) null else NATType.PORT_RESTRICTED_CONE
    }
}
