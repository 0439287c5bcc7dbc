/*
 * Hides the server picker by setting its shared visibility flag to false when invoked.
 */
package com.lormetra.android.ui.settings

import androidx.compose.runtime.MutableState

internal class HideServerPickerAction(
    private val showServerPicker: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        setShowServerPicker(showServerPicker = showServerPicker, show = false)
    }
}
