/*
 * Flips a shared expanded-item state between RFC5780_OPEN and null.
 */
package com.lormetra.android.ui.home

import androidx.compose.runtime.MutableState

// 切换 RFC5780_OPEN 详情项：已展开则收起，否则展开
internal class Rfc5780OpenToggle(
    private val expandedItem: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Example: from RFC5780_STRICT or null it becomes RFC5780_OPEN; from RFC5780_OPEN it
        // becomes null.
        expandedItem.value =
            if (expandedItem.value ==
                "RFC5780_OPEN"
            ) {
                null
            } else {
                "RFC5780_OPEN"
            }
    }
}
