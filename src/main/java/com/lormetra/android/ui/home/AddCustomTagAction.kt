/*
 * Confirms the add-tag dialog by asking NetworkTagManager to create a custom tag from the typed
 * name and the VIP flag. On success the tag goes to the NAT detector and the dialog closes. On
 * failure a toast shows the returned error, or a fixed fallback message when none is given.
 */
package com.lormetra.android.ui.home

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lormetra.android.data.NetworkTagManager
import com.lormetra.android.logic.NATDetector

internal class AddCustomTagAction(private val natDetector: NATDetector,
                                 private val context: Context,
                                 private val newTagNameDelegate: MutableState<String>,
                                 private val isVIPDelegate: State<Boolean>,
                                 private val showAddTagDialogDelegate: MutableState<Boolean>,
                                 private val showPaywallDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Success depends only on the tag being non-null. The error is read only for the toast.
        val (tag, error) = NetworkTagManager.addCustomTag(newTagNameDelegate.value, isVIPDelegate.value)
        if (tag != null) {
            natDetector.setNetworkTag(tag)
            // The name is cleared before hiding the dialog, so it reopens with an empty field.
            newTagNameDelegate.value = ""
            showAddTagDialogDelegate.value = false
        } else {
            Toast.makeText(context, error ?: "添加失败", Toast.LENGTH_SHORT).show()
            // Once no more custom tags are allowed, offer the paywall instead of the dialog
            if (!NetworkTagManager.canAddCustomTag(isVIPDelegate.value)) {
                showAddTagDialogDelegate.value = false
                showPaywallDelegate.value = true
            }
        }
    }
}
