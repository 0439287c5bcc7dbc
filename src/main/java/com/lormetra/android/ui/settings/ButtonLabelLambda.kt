package com.lormetra.android.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Button row content; the RowScope receiver is unused and only isVIP picks the label.
 */
internal class ButtonLabelLambda(
    private val isVIP: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(buttonScope: RowScope) {
        val text = if (isVIP) "投喂小鱼干" else "解锁永久会员"
        Text(text, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
