/*
 * Runs a timed fireworks show in a Compose DrawScope. update launches one burst per 500 ms of show
 * time, up to six, each with a random origin and 35 particles of random direction, speed and
 * color. draw animates every burst from its wall-clock start over 1.2 seconds, and isFinished
 * turns true two seconds after the last launch.
 */
package com.lormetra.android.ui.common

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * 庆祝烟花系统：按时间依次发射烟花，并绘制其粒子的扩散与淡出。
 */
internal class FireworksSystem {

    private val fireworks = ArrayList<Firework>()
    private var launchedCount = 0
    private val explosionCount = 6 // 爆炸6次
    private val totalDuration = 5500L // 总时长约5.5秒
    private var lastUpdateMillis = 0L

    /**
     * 调度更新。
     */
    fun update(currentMillis: Long, density: Float) {
        // currentMillis is time since the show began: at 1250 ms progress is 2, so two bursts
        // should exist; a late call launches every missing one at once.
        val progress = currentMillis / 500 // 每 500ms 发射一次
        val readyCount = progress.toInt().coerceAtMost(explosionCount)

        for (i in launchedCount until readyCount) {
            spawnFirework(density)
            launchedCount++
        }
    }

    private fun spawnFirework(density: Float) {
        val firework = Firework(System.currentTimeMillis())
        
        // 随机发射位置 X: 屏幕宽度的 20% ~ 80%
        // 随机爆炸位置 Y: 屏幕高度的 15% ~ 30%
        firework.originX = Random.nextFloat() * 0.6f + 0.2f
        // X falls in 0.2 to 0.8 and Y in 0.15 to 0.30 of the canvas, scaled to pixels in draw.
        firework.originY = Random.nextFloat() * 0.15f + 0.15f

        // 七彩颜色列表
        val colors = listOf(
            Color.Red, Color(0xFFFF9800), Color.Yellow, 
            Color.Green, Color(0xFF00FF7F), Color.Cyan, 
            Color.Blue, Color(0xFF9C27B0), Color(0xFFFFC0CB)
        )

        repeat(35) {
            val angle = Random.nextDouble(0.0, 2 * PI)
            val speed = Random.nextDouble(80.0, 160.0).toFloat()
            val p = Particle(
                vx = (cos(angle) * speed).toFloat(),
                vy = (sin(angle) * speed).toFloat(),
                color = colors.random()
            )
            firework.particles.add(p)
        }
        fireworks.add(firework)
    }

    /**
     * 渲染
     */
    fun draw(drawScope: DrawScope, density: Float) {
        val currentMillis = System.currentTimeMillis()
        val screenWidth = drawScope.size.width
        val screenHeight = drawScope.size.height

        fireworks.forEach { firework ->
            val elapsed = (currentMillis - firework.startTimeMillis) / 1000f
            if (elapsed < 0) return@forEach

            // 透明度和淡出逻辑
            val alpha = if (elapsed > 0.7f) {
                // Full opacity until 0.7 s, then a quadratic fade: at 0.95 s alpha is 0.75,
                // reaching 0 at 1.2 s.
                val fadeProgress = ((elapsed - 0.7f) / 0.5f).coerceIn(0f, 1f)
                (1f - fadeProgress * fadeProgress)
            } else 1f

            if (elapsed > 1.2f || alpha <= 0f) return@forEach

            // 尺寸逻辑
            val scale = if (elapsed > 0.4f) {
                val shrinkProgress = ((elapsed - 0.4f) / 0.8f).coerceIn(0f, 1f)
                (1f - shrinkProgress * shrinkProgress)
            } else 1f

            // 阻力扩散系数
            val spreadFactor = 1f - (elapsed / 1.2f).coerceIn(0f, 1f)
            // drag rises from 0 to 1 by an inverse cubic, so particles slow down: at 0.6 s
            // spreadFactor is 0.5 and drag 0.875.
            val drag = (1f - spreadFactor * spreadFactor * spreadFactor)

            val centerX = firework.originX * screenWidth
            val centerY = firework.originY * screenHeight

            // At 1.2 s each particle lies its full speed in dp from the origin, plus up to 100 dp
            // downward from the gravity term.
            firework.particles.forEach { p ->
                val pixelX = (p.vx * drag) * density
                // 垂直运动：速度 + 下坠重力
                val pixelY = (p.vy * drag + 100f * drag * drag) * density

                drawScope.drawCircle(
                    color = p.color.copy(alpha = alpha),
                    radius = 3.5f * density * scale,
                    center = Offset(
                        x = centerX + pixelX,
                        y = centerY + pixelY
                    )
                )
            }
        }
    }

    /**
     * 是否全部播放完毕
     */
    fun isFinished(): Boolean {
        // The last burst launched latest, so after 2000 ms every burst is past its 1.2 s window;
        // with no launches this stays false.
        return launchedCount >= explosionCount && fireworks.isNotEmpty() && (System.currentTimeMillis() - fireworks.last().startTimeMillis) > 2000
    }
}
