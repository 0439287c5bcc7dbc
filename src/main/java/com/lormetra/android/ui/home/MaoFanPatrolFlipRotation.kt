/*
 * Sets the layer's Y rotation to 180 degrees when flip is true, mirroring it horizontally, and
 * otherwise resets it to 0.
 */
package com.lormetra.android.ui.home

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class MaoFanPatrolFlipRotation(private val flip: Boolean) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.rotationY = if (flip) 180f else 0f
    }
}
