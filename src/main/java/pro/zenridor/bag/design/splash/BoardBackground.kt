/*
 * Paints a dark backdrop behind the given content: soft radial glows tinted by the animated
 * accent, plus a faint grid and wiring routes. The grid and routes are rendered once into a cached
 * layer each time the size changes, while the glows are redrawn on every draw pass so the
 * animating accent stays current.
 */
package pro.zenridor.bag.design.splash

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.max
import pro.zenridor.bag.design.BagColors

/**
 * Тёмная подложка (контейнер плашки) с фоновым слоем заставки.
 */
@Composable
fun BoardBackground(
    accent: Color,
    strong: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Fades between accent values over 800 ms; glow is read only inside onDrawBehind, so each
    // animation frame repaints without rebuilding the cached board layer.
    val glow by animateColorAsState(accent, tween(800))

    // Геометрия считается с учётом размера блока; сетка и маршруты рисуются в кэшированный слой.
    Box(modifier = modifier.background(BagColors.background)) {
        // Всё фоновое (аура + сетка/маршруты) — в контейнере, за контентом.
        Spacer(
            Modifier
                .fillMaxSize()
                .drawWithCache {
                    // This cache block reruns when size changes, so the geometry and board layer
                    // are recomputed only then.
                    val geo = BoardGeo(size)
                    val boardLayer = picture(size) { drawBoard(geo) }
                    onDrawBehind {
                        drawAurora(glow, strong)
                        drawImage(boardLayer)
                    }
                },
        )
        // Composed after the Spacer, so the content is drawn above the whole backdrop.
        content()
    }
}

// ---- Аура: радиальные свечения ----
private fun DrawScope.drawAurora(accent: Color, strong: Boolean) {
    // The larger side m sets every glow radius; for a 400×800 box m is 800 and the top glow radius
    // is 600.
    val w = size.width; val h = size.height; val m = max(w, h)
    // strong raises the top glow's alpha from 0.13 to 0.20.
    drawRect(
        Brush.radialGradient(listOf(accent.copy(alpha = if (strong) 0.20f else 0.13f), Color.Transparent),
            center = Offset(w * 0.50f, h * 0.10f), radius = m * 0.75f),
    )
    drawRect(
        Brush.radialGradient(listOf(Color(0xFF0B3A33).copy(alpha = 0.55f), Color.Transparent),
            center = Offset(w * 1.0f, h * 0.62f), radius = m * 0.60f),
    )
    drawRect(
        Brush.radialGradient(listOf(BagColors.brand.copy(alpha = 0.07f), Color.Transparent),
            center = Offset(0f, h), radius = m * 0.60f),
    )
    // лёгкая виньетка
    drawRect(
        Brush.radialGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.40f)),
            center = Offset(w / 2, h / 2), radius = m * 0.80f),
    )
}

// ---- Сетка подложки + схема проводки ----
private fun DrawScope.drawBoard(g: BoardGeo) {
    // The grid step scales with g.s; with s = 2 lines fall 20 px apart.
    val grid = 10f * g.s
    val gridColor = Color.White.copy(alpha = 0.022f)
    // Starting at ox modulo the step keeps lines aligned to the board origin; ox = 35 and a step
    // of 20 give a first line at x = 15.
    var x = g.ox % grid
    while (x < size.width) { drawLine(gridColor, Offset(x, 0f), Offset(x, size.height), 1f); x += grid }
    var y = g.oy % grid
    while (y < size.height) { drawLine(gridColor, Offset(0f, y), Offset(size.width, y), 1f); y += grid }

    // Each route becomes one polyline through its points; r[0] is read unconditionally, so every
    // route needs at least one point.
    for (r in g.routes) {
        val p = Path().apply {
            moveTo(r[0].x, r[0].y)
            for (k in 1 until r.size) lineTo(r[k].x, r[k].y)
        }
        drawPath(p, SplashSpec.line.copy(alpha = 0.05f),
            style = Stroke(width = 1f, join = StrokeJoin.Round))
    }
}
