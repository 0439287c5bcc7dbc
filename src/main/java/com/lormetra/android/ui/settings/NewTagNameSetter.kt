/*
 * Writes each edited string into the shared new-tag-name state, which is the value
 * AddCustomTagAction reads.
 */
package com.lormetra.android.ui.settings

import androidx.compose.runtime.MutableState

internal class NewTagNameSetter(
    private val newTagName: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        setNewTagName(newTagName, name)
    }
}
