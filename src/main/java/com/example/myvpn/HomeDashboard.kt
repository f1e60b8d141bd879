/*
 * Draws the VPN home screen: a greeting row, an account card, a large status label, a pill-shaped
 * power switch, a node-selection card, an optional error line and, on demand, a node picker
 * overlay. The caller owns every piece of data and reacts to the callbacks, while this composable
 * keeps only UI state: the menu flag and the thumb's drag offset. Status is folded into two flags,
 * connected and disconnected, which drive colours, texts, which gestures are enabled and where the
 * switch thumb rests. A swipe or a tap on the switch only calls onConnect or onDisconnect, and the
 * thumb moves to its new resting place when the caller later passes in a new status.
 */
package com.example.myvpn

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Accent green used for connected-state text and the "Smart" tag; internal visibility lets other
 * files in this module share it.
 */
internal val HomeGreen = Color(0xFF176451)

/**
 * Stateless toward the caller: status, selected server and automatic mode come in as parameters,
 * and user intent leaves through the callbacks; a null message hides the error line, and loading
 * is only forwarded to the node picker.
 */
@Composable
fun HomeDashboard(
    account: AccountModel,
    status: MyVpnService.Status,
    selected: VpnServer,
    message: String?,
    loading: Boolean,
    onRefresh: () -> Unit,
    automatic: Boolean,
    onAutomatic: () -> Unit,
    onSelect: (VpnServer) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit
) {
    val context = LocalContext.current
    var showMenu by remember { mutableStateOf(false) }
    // Failed counts as disconnected so the user can retry straight away; Connecting and
    // Disconnecting leave both flags false, which disables dragging and both tap zones during
    // transitions.
    val disconnected = status == MyVpnService.Status.Disconnected || status == MyVpnService.Status.Failed
    val connected = status == MyVpnService.Status.Connected
    // Disconnecting needs no server, but connecting requires the selected server to be available.
    val draggable = connected || (disconnected && selected.available)
    // Drag delta relative to the thumb's resting position: it stays between 0 and maxTravelPx when
    // starting from the left (not connected) and between -maxTravelPx and 0 when starting from the
    // right (connected).
    var rawOffsetPx by remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    // Horizontal distance the thumb can travel inside the 208dp track
    val maxTravelPx = with(density) { (208.dp - 74.dp - 10.dp * 2).toPx() }
    // With a 114dp travel (208 - 74 - 2 × 10), the threshold is about 74.1dp, so a release short
    // of 65% of the track does nothing.
    val thresholdPx = maxTravelPx * .65f
    // Resting position is the left end when disconnected and the right end otherwise, including
    // Connecting and Disconnecting; for example, connected with rawOffsetPx of -50dp gives 114 -
    // 50 = 64dp. The clamp keeps the thumb inside the track.
    val offsetPx = ((if (disconnected) 0f else maxTravelPx) + rawOffsetPx).coerceIn(0f, maxTravelPx)
    // Clears any half-finished drag when status changes, because the resting side and the sign
    // rule for rawOffsetPx both depend on status.
    LaunchedEffect(status) { rawOffsetPx = 0f }

    // Runs on release: connected needs a leftward drag of at least thresholdPx, and disconnected
    // needs a rightward one (80dp right triggers onConnect, 70dp does not). The offset always
    // snaps back to 0, so the thumb returns to its resting side until a new status moves it.
    fun finishDrag() {
        if (connected && -rawOffsetPx >= thresholdPx) {
            onDisconnect()
        } else if (disconnected && rawOffsetPx >= thresholdPx) {
            onConnect()
        }
        rawOffsetPx = 0f
    }

    // Catches ActivityNotFoundException so a device with no app for the link shows a toast instead
    // of crashing.
    fun openTelegram() {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel")))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "请安装浏览器或 Telegram 后打开官方频道", Toast.LENGTH_SHORT).show()
        }
    }

    // The column scrolls vertically so the whole dashboard stays reachable on short screens.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // A null token means logged out, and the same test picks the texts in the account
                // card.
                Text(
                    if (account.token == null) "欢迎使用" else "欢迎回来",
                    Modifier.weight(1f),
                    color = Color(0xFF456C65),
                    fontSize = 18.sp
                )
                TextButton(onClick = ::openTelegram) { Text("消息") }
            }

            Surface(shape = RoundedCornerShape(20.dp), color = Color.White.copy(alpha = .67f)) {
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painterResource(R.drawable.myvpn_launcher),
                        null,
                        Modifier.size(44.dp).clip(CircleShape)
                    )
                    Column(Modifier.weight(1f).padding(start = 14.dp)) {
                        // The fallback text shows only when profile is null or has no "plan"
                        // object; a plan without a name gets optString's default instead.
                        Text(
                            account.profile?.optJSONObject("plan")?.optString("name") ?: "未开通套餐",
                            color = Color.Gray,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            if (account.token == null) "请先登录" else "示例加速器",
                            color = HomeGreen,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Capped at 120dp so a long server name cannot squeeze the plan column.
                    Text(
                        if (selected.available) selected.name else "暂无线路",
                        Modifier.widthIn(max = 120.dp),
                        color = Color(0xFF456C65),
                        fontSize = 12.sp
                    )
                }
            }

            Spacer(Modifier.height(20.dp))
            Text(
                "官方网站：site.example",
                color = if (connected) HomeGreen else Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 14.dp)
            )
            // Failed gets its own text here instead of status.label.
            Text(
                if (status == MyVpnService.Status.Failed) "连接失败" else status.label,
                color = if (connected) HomeGreen else Color.Black,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(28.dp))

            // The clamp direction follows status at drag time: connected allows only leftward
            // movement, and any other state only rightward, which matches the direction finishDrag
            // checks.
            val draggableState = rememberDraggableState { delta ->
                rawOffsetPx = if (connected) {
                    (rawOffsetPx + delta).coerceIn(-maxTravelPx, 0f)
                } else {
                    (rawOffsetPx + delta).coerceIn(0f, maxTravelPx)
                }
            }

            // Track sized 208 × 94dp, the width used in maxTravelPx. The glow, border and fill
            // change colour when connected, and dragging is enabled only when the draggable flag
            // allows it.
            Box(
                Modifier
                    .size(208.dp, 94.dp)
                    .drawBehind {
                        if (connected) drawCircle(
                            Brush.radialGradient(
                                listOf(Color(0xFFCDFA7C).copy(alpha = .65f), Color.Transparent),
                                center,
                                size.width * .80f
                            ),
                            radius = size.width * .80f
                        )
                    }
                    .shadow(6.dp, CircleShape)
                    .background(Color(if (connected) 0xFFE5F2D9 else 0xFFDCEAE8), CircleShape)
                    .border(3.dp, Color(if (connected) 0xFFD0F783 else 0xFFC1D6D2), CircleShape)
                    .draggable(
                        state = draggableState,
                        orientation = Orientation.Horizontal,
                        enabled = draggable,
                        onDragStopped = { finishDrag() }
                    ),
                contentAlignment = Alignment.CenterStart
            ) {
                // Chevrons hinting the swipe direction
                if (disconnected) Canvas(Modifier.align(Alignment.CenterStart).padding(start = 100.dp).size(54.dp, 16.dp)) {
                    // Three 6dp-wide chevrons at x = 2, 23 and 44dp end at 50dp, inside the 54dp
                    // canvas.
                    repeat(3) { index ->
                        val x = 2.dp.toPx() + index * 21.dp.toPx()
                        val size = 6.dp.toPx()
                        val y = center.y
                        drawLine(Color(0xFF93AAA4), Offset(x, y - size), Offset(x + size, y), 2.5.dp.toPx(), cap = StrokeCap.Round)
                        drawLine(Color(0xFF93AAA4), Offset(x + size, y), Offset(x, y + size), 2.5.dp.toPx(), cap = StrokeCap.Round)
                    }
                }
                // The thumb starts 10dp in and moves by offsetPx: 10 + 114 + 74 = 198dp, leaving
                // the same 10dp margin at the right end of the 208dp track.
                Box(
                    Modifier
                        .padding(start = 10.dp)
                        .offset(x = with(density) { offsetPx.toDp() })
                        .size(74.dp)
                        .shadow(5.dp, CircleShape)
                        .background(if (connected) Brush.radialGradient(listOf(Color(0xFFC5EE79), Color(0xFF7AAE35))) else Brush.verticalGradient(listOf(Color(0xFFF0F5F3), Color(0xFFCBD9D5))), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Box(Modifier.size(44.dp).background(Color.White, CircleShape), contentAlignment = Alignment.Center) {
                        // Power icon: open ring with a vertical bar
                        Canvas(Modifier.size(21.dp)) {
                            val color = Color(if (connected) 0xFF48CB60 else 0xFF58AA66)
                            val stroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
                            val inset = 2.dp.toPx()
                            // Compose measures angles clockwise from 3 o'clock, so starting at
                            // -48° and sweeping 276° leaves an 84° gap from -132° to -48°, centred
                            // on the top where the bar is drawn.
                            drawArc(
                                color,
                                -48f,
                                276f,
                                false,
                                Offset(inset, inset),
                                Size(size.width - inset * 2, size.height - inset * 2),
                                style = stroke
                            )
                            // The bar runs from the top inset down to the centre, through the
                            // arc's gap.
                            drawLine(color, Offset(center.x, inset), center, stroke.width, stroke.cap)
                        }
                    }
                }
                // Tap alternative to swiping, drawn over the track and clipped to its shape. The
                // left half disconnects and the right half connects, under the same enable rules
                // as the drag, so each tap zone sits on the side the thumb moves toward.
                Row(Modifier.matchParentSize().clip(CircleShape)) {
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable(enabled = connected, onClickLabel = "关闭 VPN", onClick = onDisconnect)
                    )
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable(enabled = disconnected && selected.available, onClickLabel = "打开 VPN", onClick = onConnect)
                    )
                }
            }

            // Connecting and Disconnecting show progress text; every other status, including
            // Failed, shows the connect hint.
            Text(
                when (status) {
                    MyVpnService.Status.Connected -> "滑动断开"
                    MyVpnService.Status.Connecting -> "正在连接，请稍候"
                    MyVpnService.Status.Disconnecting -> "正在断开"
                    else -> "滑动连接"
                },
                Modifier.padding(top = 16.dp, bottom = 13.dp),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )

            // Tapping the card only opens the picker; the selection itself changes through the
            // picker's callbacks.
            Surface(
                onClick = { showMenu = true },
                shape = RoundedCornerShape(16.dp),
                color = Color.White.copy(alpha = .8f),
                shadowElevation = 3.dp
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(18.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painterResource(R.drawable.myvpn_launcher),
                        null,
                        Modifier.size(34.dp).clip(RoundedCornerShape(9.dp))
                    )
                    // In automatic mode the card names the mode instead of the selected server.
                    Text(
                        if (automatic) "自动连接" else selected.name,
                        Modifier.weight(1f).padding(start = 16.dp),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(if (automatic) "Smart" else "已选择", color = HomeGreen, fontSize = 12.sp)
                    Text("›", Modifier.padding(start = 20.dp), color = Color.Gray, fontSize = 25.sp)
                }
            }

            // The caller's message is shown in the theme's error colour and vanishes when the
            // caller passes null.
            if (message != null) {
                Text(message, Modifier.padding(top = 14.dp), color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(28.dp))
        }
    }

    // Arguments are positional, so their order must follow HomeNodePicker's parameters.
    // Dismissing, choosing automatic and choosing a server each close the menu, while onRefresh
    // leaves it open so the list can reload in place.
    if (showMenu) {
        HomeNodePicker(
            selected,
            automatic,
            disconnected,
            loading,
            account.token != null,
            onRefresh,
            { showMenu = false },
            {
                onAutomatic()
                showMenu = false
            },
            {
                onSelect(it)
                showMenu = false
            }
        )
    }
}
