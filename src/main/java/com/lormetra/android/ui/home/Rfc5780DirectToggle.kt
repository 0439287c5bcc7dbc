/*
 * Flips a shared expanded-item state between this key and null.
 */
package com.lormetra.android.ui.home

import androidx.compose.runtime.MutableState

// 切换 RFC5780_DIRECT 详情项：已展开则收起，否则展开
internal class Rfc5780DirectToggle(
    private val expandedItem: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The state holds one key, so expanding this replaces any other expanded key.
        expandedItem.value =
            if (expandedItem.value ==
                "RFC5780_DIRECT"
            ) {
                null
            } else {
                "RFC5780_DIRECT"
            }
    }
}
