package com.lormetra.android.ui.home

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.lormetra.android.R

/** MAOFAN theme: cats walking to and fro along the bottom of Home, turning at each end. */
@Composable
internal fun MaoFanPatrol() {
    val phase by rememberInfiniteTransition(label = "patrol").animateFloat(
        0f, 2f, infiniteRepeatable(tween(12000, easing = LinearEasing)), label = "phase"
    )
    val cats = remember {
        listOf(
            CatItem(0f, 8f, R.drawable.maofan_cat_1, 1f, 0f, 1f, 30f, false),
            CatItem(0.6f, 0f, R.drawable.maofan_cat_2, 0.8f, -8f, 0.9f, 0f, true),
            CatItem(1.3f, 12f, R.drawable.maofan_cat_1, 0.7f, 6f, 0.8f, 200f, false),
        )
    }
    BoxWithConstraints(Modifier.fillMaxWidth().height(64.dp)) {
        cats.forEach { cat ->
            // x is the cat's start in the 0..2 round trip: 0..1 walks right, 1..2 walks back.
            val t = (cat.x + phase) % 2f
            val flip = (t > 1f) != cat.flip
            Image(
                painterResource(cat.resId), contentDescription = null,
                colorFilter = ColorFilter.tint(Color.hsv(cat.hue, 0.3f, 1f), BlendMode.Modulate),
                modifier = Modifier
                    .offset(x = (maxWidth - 40.dp) * (if (t > 1f) 2f - t else t), y = cat.y.dp)
                    .size(40.dp * cat.scale).rotate(cat.rotation).alpha(cat.alpha)
                    .graphicsLayer(MaoFanPatrolFlipRotation(flip))
            )
        }
    }
}
