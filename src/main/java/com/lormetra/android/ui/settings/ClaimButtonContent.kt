/*
 * Fills the claim button's row with a small 18dp spinner while a claim is in progress, or with the
 * bind label otherwise. It reads the shared in-progress flag, so the content swaps when that flag
 * changes.
 */
package com.lormetra.android.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.ClaimButtonContent(isClaimingCode: MutableState<Boolean>) {
    if (getIsClaimingCode(isClaimingCode = isClaimingCode)) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp
        )
    } else {
        Text(text = "立即绑定")
    }
}
