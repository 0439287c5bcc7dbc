package com.lormetra.android.ui.common

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so only code in this file can create particles.
 */
private class Particle(
    val vx: Float,
    val vy: Float,
    val color: Color,
)
