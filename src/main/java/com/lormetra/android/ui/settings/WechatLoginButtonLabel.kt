/*
 * Draws the login button's content: a small spinner while loading, otherwise a bold label.
 */
package com.lormetra.android.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.WechatLoginButtonLabel(isLoading: MutableState<Boolean>) {
    // Reading isLoading.value subscribes this label to the flag. It therefore swaps when
    // WechatLoginClickAction sets the flag and again when loginWithWechatCode clears it.
    if (isLoading.value) {
        // A 20 dp spinner with a 2 dp stroke replaces the text while a request is in flight.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp
        )
    } else {
        Text("登录", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
