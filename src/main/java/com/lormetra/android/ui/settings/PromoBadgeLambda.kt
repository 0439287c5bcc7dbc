/*
 * Composable content that draws the given promo badge string as small bold white text with fixed
 * padding.
 */
package com.lormetra.android.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PromoBadgeLambda(
    private val promoBadge: String,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // The string is shown as given, with 8 dp horizontal and 4 dp vertical padding around 10
        // sp text.
        Text(
            promoBadge,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
