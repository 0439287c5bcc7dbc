/*
 * Drives a full-screen fireworks animation: a coroutine launched once awaits each frame, passes
 * elapsed milliseconds and density to a remembered FireworksSystem, then stores that time in state
 * so the Canvas redraws. Once the system reports finished, onComplete runs once and the loop
 * exits.
 */
package com.lormetra.android.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity

/**
 * Fireworks animation overlay.
 */
@Composable
fun FireworksView(onComplete: () -> Unit) {
    val density = LocalDensity.current.density
    var timeMillis by remember { mutableStateOf(0L) }
    val system = remember { FireworksSystem() }

    LaunchedEffect(Unit) {
        // The first frame only sets the zero point and is never passed to update.
        val startTime = withFrameNanos { it }
        while (true) {
            val frameTime = withFrameNanos { it }
            // Integer division truncates nanoseconds to whole milliseconds: 33,400,000 ns elapsed
            // gives 33.
            val elapsed = (frameTime - startTime) / 1_000_000
            system.update(elapsed, density)
            timeMillis = elapsed
            if (system.isFinished()) {
                onComplete()
                break
            }
        }
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        @Suppress("UNUSED_VARIABLE") val t = timeMillis // read so the canvas redraws each frame
        system.draw(this@Canvas, density)
    }
}
