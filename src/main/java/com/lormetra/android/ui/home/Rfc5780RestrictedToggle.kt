/*
 * Acts as a click callback that flips the shared expanded key between RFC5780_RESTRICTED and null.
 */
package com.lormetra.android.ui.home

import androidx.compose.runtime.MutableState

// 切换 RFC5780_RESTRICTED 详情项：已展开则收起，否则展开
internal class Rfc5780RestrictedToggle(
    private val expandedItem: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        expandedItem.value =
            if (expandedItem.value ==
                "RFC5780_RESTRICTED"
            ) {
                // Null leaves no item expanded.
                null
            } else {
                "RFC5780_RESTRICTED"
            }
    }
}
