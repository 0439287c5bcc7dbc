/*
 * Turns the typed name into a custom tag through the tag manager. On success it clears the field
 * and shows a toast; on failure it shows the returned error in a toast.
 */
package com.lormetra.android.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lormetra.android.data.NetworkTagManager

internal class AddCustomTagAction(
    private val isVIP: Boolean,
    private val context: Context,
    private val onShowPaywall: () -> Unit,
    private val newTagName: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        val (addedTag, error) = NetworkTagManager.addCustomTag(rawTag = getNewTagName(newTagName = newTagName), isVIP = isVIP)
        if (addedTag != null) {
            setNewTagName(newTagName, "")
            Toast.makeText(context, "已添加标签", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, (error ?: "添加失败"), Toast.LENGTH_SHORT).show()
            // The paywall opens only after a failure, and only when the manager says no more
            // custom tags can be added for this VIP status.
            if (!NetworkTagManager.canAddCustomTag(isVIP = isVIP)) {
                onShowPaywall()
            }
        }
    }
}
