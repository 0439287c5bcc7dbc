/*
 * Shows the network type as small, semibold, padded text whose color depends on the exact label.
 */
package com.lormetra.android.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun IPv6InfoViewNetworkTypeText(
    networkType: State<String>,
) {
    // The color match is exact and case-sensitive: "Wi-Fi" and the cellular label each get a fixed
    // color, and any other text, such as "wifi", renders gray.
    Text(
        text = networkType.value,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        color = when (networkType.value) {
            "Wi-Fi" -> Color(0xFF007AFF)
            "蜂窝网络" -> Color(0xFF34C759)
            else -> Color.Gray
        },
    )
}
