/*
 * Renders the plan shop with two tabs, subscription plans and traffic packs, and drives purchases
 * through an activity-scoped ShopOrderModel. Each card comes from a hard-coded JSON list;
 * subscription cards are matched by name to the model's backend plans through mapped, which
 * supplies their real id and price. Purchasing is a round trip: the bottom button calls
 * order.create, the model later exposes payUrl, and an effect opens it in a browser and then
 * consumes it. Traffic packs are not ordered here; they open the provider's plan page.
 * ShopHeaderIcon draws the two header glyphs on a Canvas instead of using image resources.
 */
package com.example.myvpn

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import java.util.Locale

/**
 * Used for the first subscription badge colour and for the per-day price text.
 */
internal val ShopGreen = Color(0xFF216451)

@Composable
fun ShopScreen(account: AccountModel) {
    // False shows subscription plans and true shows traffic packs; rememberSaveable keeps the tab,
    // period and selection across configuration changes, while message uses plain remember, so an
    // open dialog is not restored.
    var trafficScope by rememberSaveable { mutableStateOf(false) }
    // Holds a JSON field name, so it serves both as the period choice and as the key for looking
    // up the price.
    var period by rememberSaveable { mutableStateOf("month_price") }
    // Index into the filtered plans list, not a plan id; every action that swaps the list resets
    // it to 0.
    var selectedPlan by rememberSaveable { mutableIntStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val loggedOut = account.token == null
    // The model is scoped to the activity, so order state outlives this composable; the context
    // must be a ComponentActivity or the cast throws.
    val order = remember(context) {
        ViewModelProvider(context as ComponentActivity)[ShopOrderModel::class.java]
    }

    // Runs again whenever the token changes, including when it becomes null on logout.
    LaunchedEffect(account.token) { order.load(account.token) }
    // Keyed on payUrl, so the effect restarts each time the model publishes a new URL; the early
    // return covers the null case.
    LaunchedEffect(order.payUrl) {
        val url = order.payUrl ?: return@LaunchedEffect
        try {
            // Hands the pay URL to whatever app handles ACTION_VIEW for it, normally a browser.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            order.cashierFailed()
        } catch (_: SecurityException) {
            order.cashierFailed()
        } finally {
            // Runs on success and on both caught failures, so a given URL is never opened twice.
            order.consumePayUrl()
        }
    }

    // These entries fix which cards appear and their order; traffic cards take prices straight
    // from here, while subscription prices come from the backend plan found by mapped. Prices are
    // in hundredths: 9900 displays as ¥ 99.00.
    val mock = if (trafficScope) listOf(
        JSONObject("""{"name":"Max","onetime_price":9900,"transfer_enable":100}"""),
        JSONObject("""{"name":"Rich","onetime_price":38800,"transfer_enable":500}"""),
    ) else listOf(
        JSONObject("""{"name":"Fast","month_price":2790,"quarter_price":7951,"year_price":28123,"transfer_enable":288,"device_limit":4,"content":"套餐展示示例"}"""),
        JSONObject("""{"name":"Plus","month_price":5900,"quarter_price":16815,"year_price":59472,"content":"套餐展示示例"}"""),
        JSONObject("""{"name":"Pro","month_price":19900,"quarter_price":56715,"year_price":200592,"content":"套餐展示示例"}"""),
    )
    // Traffic packs are always priced by onetime_price; subscriptions use whichever period field
    // is selected.
    val billingKey = if (trafficScope) "onetime_price" else period
    // Drops cards that have no price under the current key; with the entries above, every card
    // passes.
    val plans = mock.filter { !it.isNull(billingKey) }

    // True only when a logged-in user is on the subscription tab, the one case where the button
    // creates a backend order.
    val realPlans = !loggedOut && !trafficScope
    // getOrNull yields null when the index is past the end, and that null flows through to
    // hasValidPlan = false.
    val selectedMock = plans.getOrNull(selectedPlan)
    val selectedApi = selectedMock?.let { mapped(order, it) }
    // A plan is orderable only if exactly one backend plan matches by name, its id is positive and
    // it has a price for the chosen period.
    val hasValidPlan = selectedApi != null &&
        selectedApi.optInt("id") > 0 &&
        !selectedApi.isNull(billingKey)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) lets this scrolling column take the leftover height, which keeps the period
        // row and the action button pinned at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Left header button only shows an informational dialog.
                IconButton(onClick = {
                    message = "优惠活动将以网站公告为准。"
                }) {
                    ShopHeaderIcon(
                        receipt = true,
                        color = Color.Black,
                    )
                }

                Spacer(Modifier.width(16.dp))

                Row(
                    modifier = Modifier
                        .weight(1f)
                        .background(Color(0xFFEAEAEA), RoundedCornerShape(28.dp))
                        .padding(3.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Two-segment toggle; the highlighted segment is the one whose scope equals
                    // trafficScope.
                    listOf(false to "订阅套餐", true to "流量套餐").forEach { (scope, label) ->
                        Box(
                            Modifier
                                .weight(1f)
                                .background(
                                    if (trafficScope == scope) Color(0xFFD7D7D7) else Color.Transparent,
                                    RoundedCornerShape(24.dp),
                                )
                                .clickable {
                                    trafficScope = scope
                                    // The tabs have different card counts (3 and 2), so a kept
                                    // index of 2 would point past the traffic list.
                                    selectedPlan = 0
                                }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                label,
                                color = if (trafficScope == scope) Color.Black else Color.Gray,
                                fontSize = 14.sp,
                                fontWeight = if (trafficScope == scope) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }

                Spacer(Modifier.width(16.dp))
                // Opens the existing order dialog only when logged in and the model already holds
                // a trade number; otherwise it explains where order history is.
                IconButton(onClick = {
                    val token = account.token
                    if (token != null && order.tradeNo != null) {
                        order.openOrder(token)
                    } else {
                        message = "请在网站用户中心查看历史订单记录。"
                    }
                }) {
                    ShopHeaderIcon(receipt = false, color = Color.Black)
                }
            }

            // Loading, error and configuration messages apply only to the backend-backed
            // subscription tab.
            if (!trafficScope && order.busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            if (!trafficScope) {
                order.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Shown when loading has finished without error but the selected card could not be
                // matched to a usable backend plan, for example because a name is duplicated or a
                // period price is null.
                if (!order.busy && order.error == null && (!trafficScope && !hasValidPlan)) {
                    Text(
                        "所选套餐或周期未在后台配置，请检查 Fast、Plus、Pro 套餐名称。",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                    )
                }
                if (order.error != null && !order.busy) {
                    // Passes true as the second argument, unlike the initial load.
                    TextButton(onClick = { order.load(account.token, true) }) { Text("重试") }
                }
            }

            // Empty-state text for when the price filter removes every card.
            if (plans.isEmpty()) {
                Text("暂无可购套餐", modifier = Modifier.padding(20.dp), color = Color.Gray)
            }
            plans.forEachIndexed { index, plan ->
                val apiPlan = if (trafficScope) plan else mapped(order, plan)
                // Null when no backend plan matches or the price field is null; the card then
                // reads as unavailable.
                val number = apiPlan?.takeIf { !it.isNull(billingKey) }?.optDouble(billingKey)
                val chosen = selectedPlan == index
                // Subscription badges cycle through three colours by index, so a fourth card would
                // reuse the first; traffic badges are all one colour.
                val badgeColor = if (trafficScope) Color(0xFFFF793E) else listOf(
                    ShopGreen, Color(0xFFFFD52B), Color(0xFFA75CB2),
                )[index % 3]

                // Fixed label on the second traffic card; with the mock data, 99.00 for 100G is
                // 0.99 per G and 388.00 for 500G is 0.776 per G, 21.6% less. It is not
                // recalculated if those prices change.
                if (trafficScope && index == 1) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                        Text(
                            "★ 省21.6%",
                            modifier = Modifier
                                .background(Color(0xFFFFB516), RoundedCornerShape(20.dp))
                                .padding(horizontal = 12.dp, vertical = 4.dp),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // Tapping the card or its radio button sets the same index, so both stay in sync.
                Surface(
                    onClick = { selectedPlan = index },
                    shape = RoundedCornerShape(20.dp),
                    color = if (chosen) Color(0xFFE7EEEC) else Color(0xFFF0F0F0),
                    border = BorderStroke(1.dp, if (chosen) Color(0xFFB5CCC4) else Color(0xFFDDDDDD)),
                ) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The badge shows at most the first five characters of the name; index
                            // 1 gets black text to contrast with its badge colour.
                            Text(
                                plan.optString("name").take(5),
                                modifier = Modifier
                                    .background(badgeColor, RoundedCornerShape(15.dp))
                                    .padding(horizontal = 10.dp, vertical = 3.dp),
                                color = if (!trafficScope && index == 1) Color.Black else Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                plan.optString("name"),
                                Modifier
                                    .weight(1f)
                                    .padding(start = 10.dp),
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Column(horizontalAlignment = Alignment.End) {
                                // Locale.CHINA fixes the decimal point; a price of 5900 prints as
                                // ¥ 59.00.
                                Text(
                                    number?.let { "¥ " + String.format(Locale.CHINA, "%.2f", it / 100.0) } ?: "暂不可购",
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                if (!trafficScope && number != null) {
                                    // Divides by a fixed day count per period; a month price of
                                    // 2790 gives 27.90 / 30 = ¥ 0.93 per day.
                                    val days = when (period) {
                                        "quarter_price" -> 90
                                        "year_price" -> 365
                                        else -> 30
                                    }
                                    Text(
                                        "低至 ¥ ${String.format(Locale.CHINA, "%.2f", number / 100.0 / days)}/天",
                                        color = ShopGreen,
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                            RadioButton(
                                selected = chosen,
                                onClick = { selectedPlan = index },
                                colors = RadioButtonDefaults.colors(selectedColor = Color.Black),
                            )
                        }

                        // The id is shown only once a match with a positive id exists, the same id
                        // that order.create would receive.
                        if (!trafficScope && apiPlan != null && apiPlan.optInt("id") > 0) {
                            Text(
                                "套餐 ID · ${apiPlan.getInt("id")}",
                                color = Color.Gray,
                                fontSize = 12.sp,
                            )
                        }

                        // Traffic text embeds the mock transfer_enable value, so Max reads 100G.
                        val detail = if (trafficScope) {
                            "协议：支持Pro所有协议\n性能：享受Pro套餐同等权益\n配置：${plan.optString("transfer_enable")}G流量 · 流量不限时间 · 用完为止"
                        } else when (index) {
                            // Subscription text is chosen by card position, not by plan data, so
                            // reordering the mock list moves these descriptions onto other plans.
                            0 -> "配置：288G流量/月、4台设备\n抗高峰期、数百兆带宽、全球/中国可用\n场景：社交媒体、网页浏览等轻度场景"
                            1 -> "配置：无限流量、6台设备\n全功能、千兆带宽、高质量IP、全球/中国可用\n场景：写代码、高速串流、跨境工作等专业场景"
                            else -> "配置：无限流量、10台设备\n数千兆带宽、全球/中国可用\n场景：大容量下载、多国工程开发等企业场景"
                        }
                        // Splits the text into lines, drops blank lines and prefixes each with a
                        // check mark.
                        detail.lines().filter { it.isNotBlank() }.forEach { line ->
                            Text("✓ $line", color = Color(0xFF7E8582), fontSize = 13.sp, lineHeight = 21.sp)
                        }
                    }
                }
            }

            // Faint launcher artwork fills the space below the shorter traffic list.
            if (trafficScope) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(240.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(R.drawable.myvpn_launcher),
                        contentDescription = null,
                        modifier = Modifier.size(230.dp),
                        alpha = 0.08f,
                    )
                }
            }
        }

        // The period row sits outside the scroll area; choosing a period resets the selection like
        // a tab switch.
        if (!trafficScope) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                listOf(
                    "month_price" to "月付",
                    "quarter_price" to "季付",
                    "year_price" to "年付",
                ).forEach { (key, label) ->
                    OutlinedButton(
                        onClick = {
                            period = key
                            selectedPlan = 0
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(52.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (period == key) Color(
                                0xFFE3E3E3
                            ) else Color.Transparent,
                            contentColor = Color.Black,
                        ),
                    ) {
                        Text(label, fontSize = 17.sp)
                    }
                }
            }
        }

        // Logged-out or traffic-tab users can always press the button, since it only shows a
        // message or opens the site; real ordering also waits for the model to be idle and the
        // plan to be valid.
        val canAct = plans.isNotEmpty() && (!realPlans || (!order.busy && !order.checking && hasValidPlan))
        Button(
            onClick = {
                if (loggedOut) {
                    message = "请先到「我的」登录账号，再前往网站确认套餐。"
                } else if (trafficScope) {
                    // Traffic packs are bought on the provider's website rather than through
                    // order.create.
                    try {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://provider.example/#/plan")),
                        )
                    } catch (_: ActivityNotFoundException) {
                        message = "无法打开网站，请安装浏览器后重试"
                    }
                } else {
                    val token = account.token
                    if (token != null && hasValidPlan) {
                        // hasValidPlan was computed from selectedApi != null in this composition,
                        // which is why the non-null assertion holds here.
                        order.create(token, selectedApi!!.getInt("id"), period)
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp),
            enabled = canAct,
            shape = RoundedCornerShape(30.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White,
                contentColor = Color.Black,
            ),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 3.dp),
        ) {
            Text(
                when {
                    // The model's busy flag swaps in a processing label only on the real-order
                    // path; every other path shows the pay label.
                    realPlans -> if (order.busy) "正在处理…" else "创建订单 ›"
                    else -> "立即支付 ›"
                },
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    // One dialog serves every informational message; dismissing or confirming clears message and
    // hides it.
    message?.let {
        AlertDialog(
            onDismissRequest = { message = null },
            confirmButton = { TextButton(onClick = { message = null }) { Text("知道了") } },
            title = { Text("购买方式") },
            text = { Text(it) },
        )
    }
    // Requires login, a pending show request and a trade number before the payment dialog is
    // composed.
    if (!loggedOut && order.showOrder && order.tradeNo != null) {
        PaymentOrderDialog(account, order)
    }
}

// Backend plan whose trimmed name matches the card, ignoring case; null when none or several match.
private fun mapped(model: ShopOrderModel, mock: JSONObject): JSONObject? {
    // Both sides are trimmed and compared case-insensitively, so a backend name " plus " matches
    // the card Plus.
    val name = mock.optString("name").trim()
    return model.plans.singleOrNull { it.optString("name").trim().equals(name, ignoreCase = true) }
}


@Composable
internal fun ShopHeaderIcon(receipt: Boolean, color: Color) {
    // Square 25dp canvas; all coordinates are fractions of its width s.
    Canvas(Modifier.size(25.dp)) {
        val s = size.width
        val stroke = Stroke(width = 1.9.dp.toPx())
        // Scales a fractional point to pixels; at s = 50px, point(0.5f, 0.36f) is (25, 18).
        fun point(x: Float, y: Float) = Offset(x * s, y * s)
        if (receipt) {
            // Closed outline with straight sides and a zigzag top edge alternating between 0.13
            // and 0.20 of the height.
            val path = Path().apply {
                moveTo(0.23f * s, 0.90f * s)
                lineTo(0.23f * s, 0.13f * s)
                lineTo(0.32f * s, 0.20f * s)
                lineTo(0.42f * s, 0.13f * s)
                lineTo(0.52f * s, 0.20f * s)
                lineTo(0.62f * s, 0.13f * s)
                lineTo(0.72f * s, 0.20f * s)
                lineTo(0.81f * s, 0.13f * s)
                lineTo(0.81f * s, 0.90f * s)
                close()
            }
            // The outline and lines share one stroke width so every edge renders equally thick.
            drawPath(path, color, style = stroke)
            drawLine(color, point(0.35f, 0.38f), point(0.67f, 0.38f), strokeWidth = stroke.width)
            drawLine(color, point(0.35f, 0.53f), point(0.67f, 0.53f), strokeWidth = stroke.width)
            // Third line ends earlier than the two above it.
            drawLine(color, point(0.35f, 0.68f), point(0.58f, 0.68f), strokeWidth = stroke.width)
        } else {
            // Rounded rectangle body crossed by a horizontal and a vertical line; the two ovals
            // sit side by side above it, just touching its top edge at 0.36.
            drawRoundRect(color, point(0.12f, 0.36f), Size(0.76f * s, 0.54f * s), style = stroke)
            drawLine(color, point(0.12f, 0.57f), point(0.88f, 0.57f), strokeWidth = stroke.width)
            drawLine(color, point(0.50f, 0.36f), point(0.50f, 0.90f), strokeWidth = stroke.width)
            drawOval(
                color,
                point(0.24f, 0.12f),
                Size(0.27f * s, 0.24f * s),
                style = stroke,
            )
            drawOval(
                color,
                point(0.49f, 0.12f),
                Size(0.27f * s, 0.24f * s),
                style = stroke,
            )
        }
    }
}
