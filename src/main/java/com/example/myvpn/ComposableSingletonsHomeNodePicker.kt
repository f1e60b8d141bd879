/*
 * Fixed composable lambdas for a node picker screen: a protocol header row, search and sort icons
 * drawn on canvases, two mode labels, and plain texts for a safe-mode notice. Each member is a val
 * on an object, so every lambda is built once when the object initializes and the same instance is
 * returned on each read. The members share no state; the icons draw with the colors PickerMuted
 * and PickerGreen.
 */
package com.example.myvpn

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsHomeNodePicker {
val protocolHeaderText: @Composable () -> Unit = @Composable {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A divider goes before every label but the first, so three labels give two dividers.
            // Each Box has weight 1f, so the three cells split the row width equally whatever
            // their text length.
            listOf("协议", "SS", "2022").forEachIndexed { index, label ->
                if (index > 0) {
                    VerticalDivider(
                        modifier = Modifier.height(22.dp),
                        color = Color(0xFFD0D9D4)
                    )
                }
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Text(label, color = Color(0xFF343E3A), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

val searchPlaceholderText: @Composable () -> Unit = @Composable {
        Text("搜索节点", color = PickerMuted, fontSize = 16.sp)
    }

val searchIcon: @Composable () -> Unit = @Composable {
        Canvas(Modifier.size(20.dp)) {
            // In the 20dp canvas the ring has radius 6.2dp around (8dp, 8dp). The handle starts on
            // the diagonal about 6.8dp from that center, beyond the radius but inside the ring's
            // 2dp stroke, so the handle and ring join.
            val lens = 2.dp.toPx()
            drawCircle(
                color = PickerMuted,
                radius = size.width * 0.31f,
                center = Offset(size.width * 0.4f, size.height * 0.4f),
                style = Stroke(width = lens)
            )
            drawLine(
                color = PickerMuted,
                start = Offset(size.width * 0.64f, size.height * 0.64f),
                end = Offset(size.width * 0.93f, size.height * 0.93f),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
    }

val sortIcon: @Composable () -> Unit = @Composable {
        Canvas(Modifier.size(20.dp)) {
            for (i in 0 until 3) {
                // For i = 0, 1, 2 the lines sit at 4dp, 10dp and 16dp and are 20dp, 14dp and 8dp
                // long. They all start at x = 0, so they stay left-aligned and get shorter going
                // down.
                val y = size.height * (0.2f + i * 0.3f)
                drawLine(
                    color = PickerGreen,
                    start = Offset(0f, y),
                    end = Offset(size.width * (1f - i * 0.3f), y),
                    strokeWidth = 2.dp.toPx(),
                    cap = StrokeCap.Round
                )
            }
        }
    }

val fastModeText: @Composable () -> Unit = @Composable {
        // heightIn is applied before padding, so the minimum 48dp covers the 8dp padding as well.
        Box(Modifier.heightIn(min = 48.dp).padding(8.dp), contentAlignment = Alignment.Center) {
            Text("ϟ  快速模式", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }

/**
 * Same box and type settings as the fast-mode label, so the two labels line up and differ only in
 * text and color.
 */
val safeModeText: @Composable () -> Unit = @Composable {
        Box(Modifier.heightIn(min = 48.dp).padding(8.dp), contentAlignment = Alignment.Center) {
            Text("⛨  安全模式", color = Color(0xFF7C8580), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }

/**
 * Unlike the other members this lambda has a RowScope receiver, so it fits slots that expect
 * RowScope content.
 */
val gotItButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("知道了")
    }

/**
 * With no color or size given, Text falls back to the surrounding LocalTextStyle, as the hint text
 * below does too.
 */
val safeModeTitleText: @Composable () -> Unit = @Composable {
        Text("安全模式")
    }

val safeModeHintText: @Composable () -> Unit = @Composable {
        Text("当前线路尚未接入安全模式，继续使用快速模式连接。")
    }
}
