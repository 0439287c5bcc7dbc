/*
 * Raises the add-tag dialog flag. It does not clear any text already typed into the name field.
 */
package com.lormetra.android.ui.home

import androidx.compose.runtime.MutableState

internal class ShowAddTagDialogAction(private val showAddTagDialogDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAddTagDialogDelegate.value = true
    }
}
