/*
 * Measures its only child with no size limits, then shrinks it evenly to fit the maximum width and
 * height without ever enlarging it. The layout reports the shrunken size, and drawing is scaled
 * from the top-left corner to match.
 */
package com.lormetra.android.ui.share

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import kotlin.math.min

/**
 * 等比缩放以适应容器的布局测量策略：
 * - 测量时不限制内容尺寸
 * - 按约束上限计算缩放比例（不放大）
 * - layout 中使用 graphicsLayer.scaleX/scaleY 缩放并设置 TransformOrigin(0,0)
 */
internal val ScaleToFitBoxMeasurePolicy = MeasurePolicy { measurables, constraints ->
    val child = measurables.first()
    val placeable = child.measure(Constraints())

    // A 400×200 child in a 300×300 box gives scaleX 0.75 and scaleY 1.5, so s is 0.75 and the
    // layout is 300×150. A zero-length side uses 1 so it is not divided by.
    val scaleX = if (placeable.width > 0) constraints.maxWidth / placeable.width.toFloat() else 1f
    val scaleY = if (placeable.height > 0) constraints.maxHeight / placeable.height.toFloat() else 1f
    val s = min(min(scaleX, scaleY), 1f)

    layout(
        width = (placeable.width * s).toInt(),
        height = (placeable.height * s).toInt()
    ) {
        // place with transform layer
        placeable.placeWithLayer(0, 0) {
            this.scaleX = s
            this.scaleY = s
            transformOrigin = TransformOrigin(0f, 0f)
        }
    }
}
