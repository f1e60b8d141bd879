/*
 * Renders a settings card of feature rows and a single shared explanation dialog. AccountFeatures
 * holds one nullable title/message pair; row taps and some switch changes set it through explain,
 * and the dialog is shown while it is non-null and cleared on dismiss or confirm. Each row is
 * drawn by FeatureRow, which lays out a FeatureIcon, a title with an optional info marker and
 * badge, a subtitle, and either a Switch or a chevron depending on whether checked is null. Only
 * the automatic-selection switch and the refresh row call back to the caller. FeatureIcon draws
 * every glyph on a square canvas, with coordinates given as fractions of its width.
 */
package com.example.myvpn

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared gray for secondary text, chevrons and every icon stroke and fill.
 */
private val FeatureGray = Color(0xFF888888)
/**
 * Track and border color of a switch in its on state.
 */
private val FeatureGreen = Color(0xFF116652)

/**
 * The automatic flag drives the smart row's switch, idle gates toggling and refreshing, and
 * loading disables the refresh row and swaps its subtitle. The label, card and dialog are emitted
 * as siblings with no container of their own, so the caller's layout decides how they are
 * arranged.
 */
@Composable
fun AccountFeatures(
    automatic: Boolean,
    idle: Boolean,
    loading: Boolean,
    onAutomaticChange: (Boolean) -> Unit,
    onRefreshNodes: () -> Unit,
) {
    // Null means no dialog is shown. remember keeps the pair across recompositions but not across
    // recreation of the composition.
    var explanationTopic by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Writing the state triggers a recomposition that shows the dialog below. Only one explanation
    // exists at a time, so a later call replaces an earlier one.
    fun explain(title: String, message: String) {
        explanationTopic = title to message
    }

    Text("功能", color = FeatureGray, modifier = Modifier.padding(start = 5.dp))
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 2.dp,
    ) {
        Column {
            // checked is a constant true with no onToggle, so a switch tap falls back to onClick
            // and shows the explanation while the switch stays on.
            FeatureRow(
                icon = "network",
                title = "网卡模式",
                subtitle = "让终端、游戏等程序也能连接",
                checked = true,
                info = true,
                onClick = { explain("网卡模式", "Android 版通过系统 VPN 网卡接管流量，连接后即可供游戏等应用使用。当前版本始终使用网卡模式，暂不支持关闭此项。") },
            )
            FeatureDivider()
            // Same pattern with a constant false, so the switch never turns on and a tap only
            // explains.
            FeatureRow(
                icon = "globe",
                title = "IPv6",
                subtitle = "启用 IPv6 连接",
                checked = false,
                info = false,
                onClick = { explain("IPv6", "当前功能正在开发中") },
            )
            FeatureDivider()
            FeatureRow(
                icon = "smart",
                title = "星连",
                subtitle = "让自动星连更加智能选择节点",
                badge = "Smart",
                checked = automatic,
                onToggle = {
                    if (!idle) {
                        // The connection check comes before the node check, so while connected
                        // this message wins even if no node is available.
                        explain("星连", "请先断开 VPN，再切换自动选择节点。")
                    } else if (VpnServers.all.none { it.available }) {
                        // none() is true for an empty list, so an empty server list also blocks
                        // the change.
                        explain("星连", "暂无可用节点，请先更新节点。")
                    } else {
                        // Only this branch forwards the requested value. The switch moves only if
                        // the caller then passes a new automatic value back in.
                        onAutomaticChange(it)
                    }
                },
                onClick = { explain("星连", "开启后使用自动连接，选择列表中首个可用节点；关闭后保留当前节点。当前尚不支持测速择优。") },
            )
            FeatureDivider()
            // A constant false with a null onToggle routes switch taps to onClick, as in the rows
            // above.
            FeatureRow(
                icon = "shield",
                title = "广告拦截",
                subtitle = "拦截广告和追踪器",
                badge = "Plus+",
                checked = false,
                onToggle = null,
                onClick = { explain("广告拦截", "广告与追踪器拦截规则尚未接入，当前未启用广告拦截。") },
            )
            FeatureDivider()
            // checked = null shows a chevron instead of a switch. enabled = !loading disables the
            // row's click while a refresh is in progress, so a second refresh cannot start from
            // here.
            FeatureRow(
                icon = "download",
                title = "更新节点",
                subtitle = if (loading) "正在重新拉取节点…" else "节点无法使用时，点此重新拉取节点",
                checked = null,
                enabled = !loading,
                onClick = {
                    if (idle) {
                        // Reached only while idle; otherwise the user gets an explanation instead
                        // of a refresh.
                        onRefreshNodes()
                    } else {
                        explain("更新节点", "请先断开 VPN，再更新节点。")
                    }
                },
            )
            FeatureDivider()
            // This and the next two rows pass checked = null, so they show a chevron; their null
            // onToggle is never consulted because no Switch is built.
            FeatureRow(
                icon = "mainland",
                title = "大陆代理",
                subtitle = "在非大陆地区可以使用大陆软件",
                badge = "Plus+",
                checked = null,
                onToggle = null,
                onClick = { explain("大陆代理", "当前订阅尚未提供大陆回国线路，此功能暂不可用。") },
            )
            FeatureDivider()
            FeatureRow(
                icon = "chain",
                title = "链式代理",
                subtitle = "自定义 IP 出口",
                badge = "Plus+",
                checked = null,
                onToggle = null,
                onClick = { explain("链式代理", "当前版本尚未支持配置多级代理和自定义出口。") },
            )
            FeatureDivider()
            FeatureRow(
                icon = "domains",
                title = "域名代理",
                subtitle = "指定网站走本地或走节点",
                badge = "Plus+",
                checked = null,
                onToggle = null,
                onClick = { explain("域名代理", "当前使用全局代理，自定义域名分流规则尚未接入。") },
            )
        }
    }

    // The pair is destructured into dialog text. Both a tap outside and the confirm button reset
    // the state to null, which removes the dialog on the next recomposition.
    explanationTopic?.let { (title, message) ->
        AlertDialog(
            onDismissRequest = { explanationTopic = null },
            confirmButton = {
                TextButton(
                    onClick = { explanationTopic = null },
                ) { Text("好") }
            },
            title = { Text(title) },
            text = { Text(message) },
        )
    }
}

/**
 * The 58dp start inset equals the row's 18dp horizontal padding plus the 26dp icon plus the text
 * column's 14dp start padding, so the line begins where the row text begins.
 */
@Composable
fun FeatureDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 58.dp),
        color = Color(0xFFE8E8E8),
    )
}

/**
 * checked is tri-state: null draws a chevron, while true or false draws a Switch that holds no
 * state of its own. enabled applies to both the row click and the switch.
 */
@Composable
fun FeatureRow(
    title: String,
    subtitle: String,
    icon: String,
    badge: String? = null,
    checked: Boolean? = null,
    info: Boolean = false,
    enabled: Boolean = true,
    onToggle: ((Boolean) -> Unit)? = null,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padded area is part of the touch target. heightIn
    // comes after padding, so the minimum applies to the content and a row is at least 44 + 2 × 16
    // = 76dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp)
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FeatureIcon(icon)
        // weight(1f) gives the text column all the remaining width, keeping the trailing switch or
        // chevron at full size against the right edge.
        Column(modifier = Modifier.weight(1f).padding(start = 14.dp, end = 8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp)
                if (info) Text("ⓘ ›", color = FeatureGray, fontSize = 15.sp)
                if (badge != null) {
                    // "Smart" gets a white fill with a gray border; any other badge text gets a
                    // yellow fill with no border.
                    Surface(
                        shape = RoundedCornerShape(5.dp),
                        color = if (badge == "Smart") Color.White else Color(0xFFFFBC00),
                        border = if (badge == "Smart") BorderStroke(1.dp, Color(0xFFBDBDBD)) else null,
                    ) {
                        Text(
                            badge,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                            color = Color(0xFF333333),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                }
            }
            Text(subtitle, color = FeatureGray, fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 3.dp))
        }
        if (checked != null) {
            // The position always mirrors the checked argument, so a tap changes nothing visible
            // unless the handler leads to new input.
            Switch(
                checked = checked,
                // Rows without a toggle handler treat the switch like a row tap
                onCheckedChange = { requested -> if (onToggle != null) onToggle(requested) else onClick() },
                enabled = enabled,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = FeatureGreen,
                    checkedBorderColor = FeatureGreen,
                    uncheckedThumbColor = Color.Black,
                    uncheckedTrackColor = Color.White,
                    uncheckedBorderColor = Color.Black,
                ),
            )
        } else {
            Text("›", color = FeatureGray, fontSize = 25.sp)
        }
    }
}

@Composable
fun FeatureIcon(kind: String) {
    // The size modifier makes the canvas square, so s serves for both axes.
    Canvas(modifier = Modifier.size(26.dp)) {
        val s = size.width
        // Only its width and cap are used: line copies them, and outline shapes pass it as their
        // style.
        val stroke = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round)

        // Scales fractional endpoints by s. At s = 26px, line(0.10, 0.5, 0.90, 0.5) runs from
        // (2.6, 13) to (23.4, 13).
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
            drawLine(FeatureGray, Offset(x1 * s, y1 * s), Offset(x2 * s, y2 * s), strokeWidth = stroke.width, cap = StrokeCap.Round)
        }

        // Fills a four-pointed star with eight vertices: outer points at distance r straight up,
        // right, down and left, and inner points at 0.3r diagonally between them. For star(0.35,
        // 0.53, 0.32), the top tip sits at y = 0.21.
        fun star(cx: Float, cy: Float, r: Float) {
            val p = Path().apply {
                moveTo(cx * s, (cy - r) * s)
                lineTo((cx + r * 0.3f) * s, (cy - r * 0.3f) * s)
                lineTo((cx + r) * s, cy * s)
                lineTo((cx + r * 0.3f) * s, (cy + r * 0.3f) * s)
                lineTo(cx * s, (cy + r) * s)
                lineTo((cx - r * 0.3f) * s, (cy + r * 0.3f) * s)
                lineTo((cx - r) * s, cy * s)
                lineTo((cx - r * 0.3f) * s, (cy - r * 0.3f) * s)
                close()
            }
            drawPath(p, FeatureGray)
        }

        // Any kind not listed falls through to the list icon in the else branch.
        when (kind) {
            "network", "globe", "mainland" -> {
                // These three kinds share a globe: an outer circle, a narrower vertical oval and
                // an equator line.
                drawCircle(FeatureGray, radius = 0.4f * s, style = stroke)
                drawOval(FeatureGray, topLeft = Offset(0.29f * s, 0.10f * s), size = Size(0.42f * s, 0.80f * s), style = stroke)
                line(0.10f, 0.5f, 0.90f, 0.5f)
                if (kind != "globe") {
                    // Painting a white disc blanks the globe's lower right so the overlay stands
                    // apart. mainland then gets a small circle with a diagonal handle, and network
                    // gets a right-pointing arrow.
                    drawCircle(Color.White, radius = 0.2f * s, center = Offset(0.73f * s, 0.73f * s))
                    if (kind == "mainland") {
                        drawCircle(FeatureGray, radius = 0.13f * s, center = Offset(0.70f * s, 0.70f * s), style = stroke)
                        line(0.80f, 0.80f, 0.98f, 0.98f)
                    } else {
                        line(0.60f, 0.70f, 0.85f, 0.70f)
                        line(0.85f, 0.70f, 0.74f, 0.60f)
                        line(0.85f, 0.70f, 0.74f, 0.80f)
                    }
                }
            }
            "shield" -> {
                // The shield outline has straight upper sides and two quadratic curves meeting at
                // the bottom point (0.5, 0.95). It is then split into quarters by a vertical and a
                // horizontal line.
                val p = Path().apply {
                    moveTo(s * 0.5f, s * 0.06f)
                    lineTo(s * 0.86f, s * 0.20f)
                    lineTo(s * 0.86f, s * 0.55f)
                    quadraticTo(s * 0.86f, s * 0.78f, s * 0.5f, s * 0.95f)
                    quadraticTo(s * 0.14f, s * 0.78f, s * 0.14f, s * 0.55f)
                    lineTo(s * 0.14f, s * 0.20f)
                    close()
                }
                drawPath(p, FeatureGray, style = stroke)
                line(0.5f, 0.08f, 0.5f, 0.93f)
                line(0.15f, 0.48f, 0.85f, 0.48f)
            }
            "bug" -> {
                drawOval(FeatureGray, topLeft = Offset(s * 0.29f, s * 0.26f), size = Size(s * 0.42f, s * 0.63f), style = stroke)
                // Start angle 180 with a 180 degree sweep and no center draws only the upper half
                // of the oval, forming the head.
                drawArc(FeatureGray, 180f, 180f, false, topLeft = Offset(s * 0.36f, s * 0.08f), size = Size(s * 0.28f, s * 0.32f), style = stroke)
                // i = 0, 1, 2 gives y = 0.38, 0.57 and 0.76, with one short leg on each side of
                // the body per step.
                for (i in 0..2) {
                    val y = 0.38f + 0.19f * i.toFloat()
                    line(0.12f, y, 0.28f, y)
                    line(0.72f, y, 0.88f, y)
                }
                line(0.41f, 0.48f, 0.59f, 0.48f)
                line(0.41f, 0.65f, 0.59f, 0.65f)
            }
            "sun" -> {
                drawCircle(FeatureGray, radius = 0.17f * s, style = stroke)
                // Eight rays at 45 degree steps run from radius 0.30s to 0.45s. For i = 2 the
                // angle is π/2, giving a ray straight down from y 0.80 to 0.95 because canvas y
                // grows downward.
                for (i in 0..7) {
                    val angle = Math.PI * i / 4.0
                    val dx = Math.cos(angle).toFloat()
                    val dy = Math.sin(angle).toFloat()
                    line(0.5f + dx * 0.30f, 0.5f + dy * 0.30f, 0.5f + dx * 0.45f, 0.5f + dy * 0.45f)
                }
            }
            "book" -> {
                // Two pages meet at the center spine (x = 0.5), each with curved top and bottom
                // edges.
                val p = Path().apply {
                    moveTo(s * 0.5f, s * 0.20f)
                    quadraticTo(s * 0.24f, s * 0.06f, s * 0.06f, s * 0.20f)
                    lineTo(s * 0.06f, s * 0.88f)
                    quadraticTo(s * 0.27f, s * 0.74f, s * 0.5f, s * 0.88f)
                    quadraticTo(s * 0.73f, s * 0.74f, s * 0.94f, s * 0.88f)
                    lineTo(s * 0.94f, s * 0.20f)
                    quadraticTo(s * 0.75f, s * 0.06f, s * 0.5f, s * 0.20f)
                    close()
                }
                drawPath(p, FeatureGray, style = stroke)
                line(0.5f, 0.2f, 0.5f, 0.88f)
                // Each right-page line rises 0.04s from left to right. For i = 0 it runs from y
                // 0.36 to 0.32, and each later step moves down 0.15.
                for (i in 0..2) {
                    val y = 0.36f + i * 0.15f
                    line(0.62f, y, 0.83f, 0.32f + i * 0.15f)
                }
            }
            "info" -> {
                drawCircle(FeatureGray, radius = 0.4f * s, style = stroke)
                drawCircle(FeatureGray, radius = 0.035f * s, center = Offset(0.5f * s, 0.31f * s))
                line(0.5f, 0.47f, 0.5f, 0.73f)
            }
            "lock" -> {
                drawRoundRect(FeatureGray, topLeft = Offset(s * 0.18f, s * 0.43f), size = Size(s * 0.64f, s * 0.49f), cornerRadius = CornerRadius.Zero, style = stroke)
                // The upper half of an oval 0.57s tall forms the shackle, spanning y 0.08 to 0.365
                // above the body, which starts at 0.43.
                drawArc(FeatureGray, 180f, 180f, false, topLeft = Offset(s * 0.31f, s * 0.08f), size = Size(s * 0.38f, s * 0.57f), style = stroke)
                drawCircle(FeatureGray, radius = 0.055f * s, center = Offset(0.5f * s, 0.65f * s))
            }
            "chain" -> {
                // A stem splits into two arms, each ending in a two-stroke arrowhead at an upper
                // corner.
                line(0.50f, 0.95f, 0.50f, 0.66f)
                line(0.50f, 0.66f, 0.13f, 0.15f)
                line(0.50f, 0.66f, 0.87f, 0.15f)
                line(0.13f, 0.15f, 0.15f, 0.38f)
                line(0.13f, 0.15f, 0.35f, 0.23f)
                line(0.87f, 0.15f, 0.85f, 0.38f)
                line(0.87f, 0.15f, 0.65f, 0.23f)
            }
            "smart" -> {
                star(0.35f, 0.53f, 0.32f)
                star(0.76f, 0.22f, 0.18f)
                star(0.78f, 0.78f, 0.18f)
            }
            "headset" -> {
                drawArc(FeatureGray, 180f, 180f, false, topLeft = Offset(s * 0.13f, s * 0.08f), size = Size(s * 0.74f, s * 0.80f), style = stroke)
                drawRoundRect(FeatureGray, topLeft = Offset(s * 0.13f, s * 0.47f), size = Size(s * 0.20f, s * 0.35f), cornerRadius = CornerRadius.Zero, style = stroke)
                drawRoundRect(FeatureGray, topLeft = Offset(s * 0.67f, s * 0.47f), size = Size(s * 0.20f, s * 0.35f), cornerRadius = CornerRadius.Zero, style = stroke)
                line(0.87f, 0.77f, 0.87f, 0.95f)
                line(0.87f, 0.95f, 0.57f, 0.95f)
            }
            "download" -> {
                val p = Path().apply {
                    // The cloud path is left open. It starts at x 0.35, curves round and ends at x
                    // 0.75 on the same baseline, leaving a gap where the arrow passes through.
                    moveTo(s * 0.35f, s * 0.70f); lineTo(s * 0.22f, s * 0.70f)
                    cubicTo(-s * 0.02f, s * 0.68f, s * 0.04f, s * 0.36f, s * 0.25f, s * 0.36f)
                    cubicTo(s * 0.22f, s * 0.02f, s * 0.70f, s * 0.02f, s * 0.72f, s * 0.35f)
                    cubicTo(s * 0.98f, s * 0.32f, s * 1.02f, s * 0.71f, s * 0.75f, s * 0.70f)
                }
                drawPath(p, FeatureGray, style = stroke)
                // The shaft runs from inside the cloud down to y 0.98, where the two head strokes
                // meet.
                line(0.50f, 0.46f, 0.50f, 0.98f)
                line(0.33f, 0.80f, 0.50f, 0.98f)
                line(0.67f, 0.80f, 0.50f, 0.98f)
            }
            // Any other kind (e.g. "domains") gets the list icon
            else -> {
                // A rounded frame holds three bullet-and-line rows at y = 0.32, 0.50 and 0.68.
                drawRoundRect(FeatureGray, topLeft = Offset(s * 0.05f, s * 0.15f), size = Size(s * 0.90f, s * 0.70f), cornerRadius = CornerRadius(s * 0.07f), style = stroke)
                for (i in 0..2) {
                    val y = 0.32f + i * 0.18f
                    drawCircle(FeatureGray, radius = 0.025f * s, center = Offset(0.21f * s, y * s))
                    line(0.33f, y, 0.79f, y)
                }
            }
        }
    }
}
