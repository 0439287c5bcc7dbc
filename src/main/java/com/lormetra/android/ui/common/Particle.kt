/*
 * Immutable holder of two float components and a color, fixed at construction.
 */
package com.lormetra.android.ui.common

import androidx.compose.ui.graphics.Color

internal class Particle(
    val vx: Float,
    val vy: Float,
    val color: Color,
)
