/*
 * Expands the symmetric entry, or collapses it if it is already open. Opening it replaces
 * whichever type was expanded before.
 */
package com.lormetra.android.ui.home

import androidx.compose.runtime.MutableState
import com.lormetra.android.logic.NATType

internal class ToggleSymmetricAction(private val expandedTypeDelegate: MutableState<NATType?>) : () -> Unit {
    override fun invoke() {
        expandedTypeDelegate.value = if (expandedTypeDelegate.value == NATType.SYMMETRIC) null else NATType.SYMMETRIC
    }
}
