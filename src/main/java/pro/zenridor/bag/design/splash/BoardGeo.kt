package pro.zenridor.bag.design.splash

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import pro.zenridor.bag.design.BagColors

/** Параметры заставки. */
object SplashSpec {
    /** Цвет проводки на подложке. */
    val line = BagColors.brand

    /** Размер платы в условных единицах; плата вписывается в блок по центру. */
    val board = Size(360f, 640f)
}

/**
 * Геометрия подложки для блока размера [size]: масштаб [s] условной единицы, смещение начала
 * платы ([ox], [oy]) и маршруты проводки в пикселях.
 */
class BoardGeo(size: Size) {
    val s: Float = max(min(size.width / SplashSpec.board.width, size.height / SplashSpec.board.height), 0.01f)
    val ox: Float = (size.width - SplashSpec.board.width * s) / 2
    val oy: Float = (size.height - SplashSpec.board.height * s) / 2
    val routes: List<List<Offset>> = ROUTES.map { r -> r.map { (x, y) -> Offset(ox + x * s, oy + y * s) } }

    private companion object {
        val ROUTES: List<List<Pair<Float, Float>>> = listOf(
            listOf(0f to 80f, 120f to 80f, 150f to 110f, 150f to 220f),
            listOf(360f to 140f, 260f to 140f, 230f to 170f, 230f to 300f),
            listOf(40f to 640f, 40f to 480f, 90f to 430f, 180f to 430f),
            listOf(360f to 520f, 290f to 520f, 250f to 480f, 250f to 380f),
            listOf(180f to 0f, 180f to 60f, 210f to 90f, 300f to 90f),
            listOf(0f to 330f, 70f to 330f, 110f to 370f, 110f to 560f, 150f to 600f, 360f to 600f),
        )
    }
}

/** Рисует [block] один раз в картинку размера [size], чтобы переиспользовать её на каждом кадре. */
fun Density.picture(size: Size, block: DrawScope.() -> Unit): ImageBitmap {
    val bitmap = ImageBitmap(max(1, size.width.roundToInt()), max(1, size.height.roundToInt()))
    CanvasDrawScope().draw(this, LayoutDirection.Ltr, Canvas(bitmap), size, block)
    return bitmap
}
