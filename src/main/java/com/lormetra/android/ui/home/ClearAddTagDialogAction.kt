/*
 * Dismisses the add-tag dialog and discards any typed name, so the next opening starts from an
 * empty field.
 */
package com.lormetra.android.ui.home

import androidx.compose.runtime.MutableState

internal class ClearAddTagDialogAction(private val showAddTagDialogDelegate: MutableState<Boolean>,
                                      private val newTagNameDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        showAddTagDialogDelegate.value = false
        newTagNameDelegate.value = ""
    }
}
