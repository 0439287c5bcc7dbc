/*
 * Closes the server picker by clearing its visibility flag, leaving the selected server unchanged.
 */
package com.lormetra.android.ui.home

import androidx.compose.runtime.MutableState

internal class HideServerPickerAction(private val showServerPickerDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showServerPickerDelegate.value = false
    }
}
