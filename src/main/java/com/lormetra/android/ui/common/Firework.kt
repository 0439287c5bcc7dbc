/*
 * One burst: wall-clock start, origin as screen fractions, particles.
 */
package com.lormetra.android.ui.common

internal class Firework(
    val startTimeMillis: Long,
    var originX: Float = 0f,
    var originY: Float = 0f,
    val particles: ArrayList<Particle> = ArrayList(35)
)
