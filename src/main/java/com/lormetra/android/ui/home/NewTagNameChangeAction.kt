/*
 * Copies each edit of the tag-name field into shared state, replacing the previous text entirely.
 */
package com.lormetra.android.ui.home

import androidx.compose.runtime.MutableState

internal class NewTagNameChangeAction(private val newTagNameDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        newTagNameDelegate.value = text
    }
}
