/*
 * Immutable data value grouping position, resource id, scale, rotation, alpha, hue and a flip
 * flag.
 */
package com.lormetra.android.ui.home

data class CatItem(
    val x: Float,
    val y: Float,
    val resId: Int,
    val scale: Float,
    val rotation: Float,
    val alpha: Float,
    val hue: Float,
    val flip: Boolean,
)
