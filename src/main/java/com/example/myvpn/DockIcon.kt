/*
 * Draws a 26 dp dock icon chosen by kind, with every coordinate given as a fraction of the canvas
 * width so the shapes scale with it. Outlined shapes share one stroke width, filled shapes use the
 * given color, and the "community" glyph adds a white fill on top. Any kind not matched falls
 * through to a person figure, which "invite" shifts left to make room for a plus sign.
 */
package com.example.myvpn

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun DockIcon(kind: String, color: Color) {
    Canvas(Modifier.size(26.dp)) {
        // Only the width is read because the canvas is square, so the same scale serves y; for
        // example, r(0.5f, 0.25f) lands halfway across and a quarter of the way down.
        val s = size.width
        fun r(x: Float, y: Float) = Offset(s * x, s * y)
        val stroke = Stroke(1.7.dp.toPx())
        // A single Path is shared, but each branch fills it at most once per draw, so no segments
        // carry over between kinds.
        val path = Path()
        when (kind) {
            "community" -> {
                drawCircle(color, radius = s * 0.44f)
                path.moveTo(s * 0.20f, s * 0.47f); path.lineTo(s * 0.79f, s * 0.25f)
                path.lineTo(s * 0.64f, s * 0.76f); path.lineTo(s * 0.44f, s * 0.58f)
                path.lineTo(s * 0.68f, s * 0.35f); path.lineTo(s * 0.35f, s * 0.55f); path.close()
                drawPath(path, Color.White)
            }
            "device" -> {
                drawRoundRect(color, r(0.08f, 0.12f), Size(s * 0.84f, s * 0.58f), style = stroke)
                drawLine(color, r(0.5f, 0.72f), r(0.5f, 0.86f), stroke.width)
                drawLine(color, r(0.29f, 0.88f), r(0.71f, 0.88f), stroke.width)
            }
            "节点" -> {
                // 地球图形：外圈 + 经线 + 纬线
                drawCircle(color, radius = s * 0.40f, center = center, style = stroke)
                // The oval is centered horizontally, since 0.29 plus half of 0.42 gives 0.50.
                drawOval(color, r(0.29f, 0.10f), Size(s * 0.42f, s * 0.80f), style = stroke)
                drawLine(color, r(0.10f, 0.50f), r(0.90f, 0.50f), stroke.width)
            }
            "商店" -> {
                drawRoundRect(color, r(0.20f, 0.37f), Size(s * 0.60f, s * 0.52f), style = stroke)
                path.moveTo(s * 0.13f, s * 0.39f); path.lineTo(s * 0.23f, s * 0.12f)
                path.lineTo(s * 0.77f, s * 0.12f); path.lineTo(s * 0.87f, s * 0.39f); path.close()
                drawPath(path, color, style = stroke)
                drawLine(color, r(0.42f, 0.62f), r(0.58f, 0.62f), stroke.width)
            }
            "首页" -> {
                path.moveTo(s * 0.08f, s * 0.46f); path.lineTo(s * 0.50f, s * 0.09f)
                path.lineTo(s * 0.92f, s * 0.46f); path.lineTo(s * 0.81f, s * 0.46f)
                path.lineTo(s * 0.81f, s * 0.90f); path.lineTo(s * 0.58f, s * 0.90f)
                path.lineTo(s * 0.58f, s * 0.64f); path.lineTo(s * 0.42f, s * 0.64f)
                path.lineTo(s * 0.42f, s * 0.90f); path.lineTo(s * 0.19f, s * 0.90f)
                path.lineTo(s * 0.19f, s * 0.46f); path.close()
                drawPath(path, color)
            }
            else -> {
                // With cx at 0.39, the body spans 0.09 to 0.69 of the width, which leaves 0.72 to
                // 0.98 free for the plus sign's horizontal bar.
                val cx = if (kind == "invite") 0.39f else 0.50f
                drawCircle(color, radius = s * 0.16f, center = r(cx, 0.25f))
                drawRoundRect(color, r(cx - 0.30f, 0.49f), Size(s * 0.60f, s * 0.40f), cornerRadius = CornerRadius(s * 0.12f))
                if (kind == "invite") {
                    drawLine(color, r(0.72f, 0.38f), r(0.98f, 0.38f), stroke.width)
                    drawLine(color, r(0.85f, 0.25f), r(0.85f, 0.51f), stroke.width)
                }
            }
        }
    }
}
