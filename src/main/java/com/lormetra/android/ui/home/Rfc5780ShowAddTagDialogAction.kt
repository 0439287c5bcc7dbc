/*
 * Opens the add-tag dialog by raising its flag, with the same effect as ShowAddTagDialogAction.
 */
package com.lormetra.android.ui.home

import androidx.compose.runtime.MutableState

internal class Rfc5780ShowAddTagDialogAction(private val showAddTagDialogDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAddTagDialogDelegate.value = true
    }
}
