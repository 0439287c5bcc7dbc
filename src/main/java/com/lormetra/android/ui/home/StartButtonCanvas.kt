/*
 * Draws a ring: a faint full-circle track, then an opaque round-capped arc on top.
 */
package com.lormetra.android.ui.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal object StartButtonCanvas : (DrawScope) -> Unit {
    /**
     * Without size arguments the circle spans the shorter side and the arc the whole bounds, so
     * they line up only on a square canvas.
     */
    override fun invoke(canvas: DrawScope) {
        // 1. 底部半透明圆环轨道
        canvas.drawCircle(
            color = Color.White.copy(alpha = 0.3f),
            style = Stroke(width = 2.5f),
        )
        // 2. 扫过 250° 的白色圆头弧线
        canvas.drawArc(
            color = Color.White,
            startAngle = 0f,
            sweepAngle = 250f,
            useCenter = false,
            style = Stroke(width = 2.5f, cap = StrokeCap.Round),
        )
    }
}
