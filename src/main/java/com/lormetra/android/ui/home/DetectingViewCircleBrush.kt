/*
 * Draws a full circle outline with an 8-pixel stroke, using the arc brush's two gradient colors at
 * 30% alpha. By default it is centered, with a radius of half the shorter side.
 */
package com.lormetra.android.ui.home

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal object DetectingViewCircleBrush : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        canvas.drawCircle(
            brush = Brush.linearGradient(
                listOf(
                    Color(0xFFFFD54F).copy(alpha = 0.3f),
                    Color(0xFFFFCA28).copy(alpha = 0.3f)
                )
            ),
            style = Stroke(width = 8f)
        )
    }
}
