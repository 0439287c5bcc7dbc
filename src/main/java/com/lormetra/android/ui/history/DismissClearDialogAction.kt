/*
 * Lowers the shared clear-dialog flag when invoked, as a reusable no-argument callback.
 */
package com.lormetra.android.ui.history

import androidx.compose.runtime.MutableState

internal class DismissClearDialogAction(private val showClearDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showClearDialog.value = false
    }
}
