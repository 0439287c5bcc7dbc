/*
 * Flips a shared expanded-item state between RFC5780_STRICT and null.
 */
package com.lormetra.android.ui.home

import androidx.compose.runtime.MutableState

// 切换 RFC5780_STRICT 详情项：已展开则收起，否则展开
internal class Rfc5780StrictToggle(
    private val expandedItem: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only one key fits in the state, so opening this item replaces any other stored key.
        expandedItem.value =
            if (expandedItem.value ==
                "RFC5780_STRICT"
            ) {
                null
            } else {
                "RFC5780_STRICT"
            }
    }
}
