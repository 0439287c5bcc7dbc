/*
 * Draws an open arc with a two-color linear gradient and an 8-pixel round-capped stroke. By
 * default it fills the draw scope's bounds.
 */
package com.lormetra.android.ui.home

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal object DetectingViewArcBrush : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        canvas.drawArc(
            brush = Brush.linearGradient(listOf(Color(0xFFFFD54F), Color(0xFFFFCA28))),
            startAngle = 0f,
            sweepAngle = 250f,
            useCenter = false,
            style = Stroke(width = 8f, cap = StrokeCap.Round)
        )
    }
}
