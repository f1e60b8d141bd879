/*
 * Supplies fixed composable content for an account screen: single text labels for fields, dialogs
 * and buttons, plus a logout button row with a drawn icon. Every property is assigned once in the
 * init block, which runs on the object's first access, so every caller receives the same lambda
 * instance. The logout row reads the ambient content color during composition and hands it to a
 * private DrawScope extension that strokes the icon onto a Canvas.
 */
package com.example.myvpn

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object AccountScreenSingletons {
    internal val `lambda$1856819975`: @Composable () -> Unit

    /**
     * The RowScope receiver lets this slot be passed wherever a RowScope content lambda is
     * expected, such as a Material Button's content parameter.
     */
    internal val `lambda$2123718309`: @Composable RowScope.() -> Unit

    internal val `lambda$163205892`: @Composable () -> Unit

    internal val `lambda$1673460534`: @Composable RowScope.() -> Unit

    internal val `lambda$718708980`: @Composable () -> Unit

    internal val `lambda$588844402`: @Composable () -> Unit

    internal val `lambda$112636172`: @Composable () -> Unit

    internal val `lambda$285756950`: @Composable () -> Unit

    internal val `lambda$973505021`: @Composable () -> Unit

    internal val `lambda$_1857393174`: @Composable () -> Unit

    internal val `lambda$_1915755461`: @Composable () -> Unit

    internal val `lambda$_1493706957`: @Composable () -> Unit

    internal val `lambda$_947222291`: @Composable () -> Unit

    internal val `lambda$_778078516`: @Composable () -> Unit

    internal val logoutButtonContent: @Composable RowScope.() -> Unit

    internal val `lambda$_402086301`: @Composable () -> Unit

    internal val `lambda$_327534306`: @Composable () -> Unit

    internal val `lambda$_229418625`: @Composable () -> Unit

    internal val `lambda$825834091`: @Composable () -> Unit

    /**
     * Each val declared without an initializer must be definitely assigned exactly once here, or
     * the object does not compile; the assignment order is free because no lambda reads another
     * property.
     */
    init {
        `lambda$1856819975` = {
            Text(text = "\u5bc6\u7801\uff08\u81f3\u5c11 8 \u4f4d\uff09")
        }

        `lambda$2123718309` = {
            Text(text = "\u53d6\u6d88")
        }

        `lambda$163205892` = {
            Text(text = "\u786e\u8ba4\u5bc6\u7801")
        }

        `lambda$1673460534` = {
            Text(text = "\u77e5\u9053\u4e86")
        }

        `lambda$718708980` = {
            Text(text = "\u786e\u8ba4\u65b0\u5bc6\u7801")
        }

        `lambda$588844402` = {
            Text(text = "\u90ae\u7bb1\u9a8c\u8bc1\u7801")
        }

        `lambda$112636172` = {
            Text(text = "\u90ae\u7bb1\u9a8c\u8bc1\u7801\uff08\u6309\u7ad9\u70b9\u8981\u6c42\uff09")
        }

        `lambda$285756950` = {
            Text(text = "\u90ae\u7bb1")
        }

        `lambda$973505021` = {
            Text(text = "\u63d0\u793a")
        }

        `lambda$_1857393174` = {
            Text(text = "\u91cd\u7f6e\u5bc6\u7801")
        }

        `lambda$_1915755461` = {
            Text(text = "\u6ce8\u518c\u90ae\u7bb1")
        }

        `lambda$_1493706957` = {
            Text(text = "\u65b0\u5bc6\u7801\uff08\u81f3\u5c11 8 \u4f4d\uff09")
        }

        `lambda$_947222291` = {
            Text(text = "\u90ae\u7bb1\u9a8c\u8bc1\u7801")
        }

        `lambda$_778078516` = {
            Text(text = "\u9080\u8bf7\u7801\uff08\u9009\u586b\uff09")
        }

        // LocalContentColor is read here in composition because the onDraw lambda runs in the draw
        // phase, where CompositionLocals cannot be read, so the color is captured into a local
        // first.
        logoutButtonContent = {
            val iconColor = LocalContentColor.current
            Canvas(
                modifier = Modifier.size(22.dp),
                onDraw = { this.drawIcon(iconColor) }
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = "\u9000\u51fa\u767b\u5f55",
                fontSize = 18.sp,
                fontWeight = FontWeight.Normal
            )
        }

        `lambda$_229418625` = {
            Text(text = "\u5bc6\u7801")
        }

        `lambda$_402086301` = {
            Text(text = "\u786e\u8ba4\u5bc6\u7801")
        }

        `lambda$_327534306` = {
            Text(text = "\u90ae\u7bb1")
        }

        `lambda$825834091` = {
            Text(text = "\u9080\u8bf7\u7801\uff08\u9009\u586b\uff09")
        }
    }

    // Logout icon: an open bracket with an arrow pointing out to the right
    private fun DrawScope.drawIcon(color: Color) {
        // The stroke width is 1.8 dp in pixels, because density is pixels per dp; at density 2.5
        // this gives 4.5 px.
        val s = density * 1.8f
        // p maps fractions of the canvas onto pixels; on the 22 dp canvas at density 2 (44 px
        // square), p(0.5, 0.5) is (22, 22).
        fun p(x: Float, y: Float) = Offset(size.width * x, size.height * y)
        // Round caps let segments that share an endpoint join without a visible notch at the
        // corners.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) =
            drawLine(color, p(x1, y1), p(x2, y2), strokeWidth = s, cap = StrokeCap.Round)
        // These three segments form the bracket's top, left side and bottom, leaving its right
        // side open between x 0.12 and 0.40.
        line(0.40f, 0.15f, 0.12f, 0.15f)
        line(0.12f, 0.15f, 0.12f, 0.85f)
        line(0.12f, 0.85f, 0.40f, 0.85f)
        // This is the arrow shaft at mid height, crossing the bracket's open side to the tip at x
        // 0.91.
        line(0.34f, 0.50f, 0.91f, 0.50f)
        // Each arrowhead stroke runs 0.18 across and 0.18 vertically to the shared tip (0.91,
        // 0.50), which makes a 45 degree head on the square canvas.
        line(0.73f, 0.32f, 0.91f, 0.50f)
        line(0.91f, 0.50f, 0.73f, 0.68f)
    }

}
