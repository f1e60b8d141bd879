/*
 * Shows a checkout dialog for one shop order. It reads all state from ShopOrderModel and sends
 * every user action back to it along with AccountModel. Amounts arrive as integer cents and are
 * shown as yuan with two decimals. Action buttons are disabled while the model is busy or
 * checking. The dialog cannot be dismissed while it is busy.
 */
package com.example.myvpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun PaymentOrderDialog(account: AccountModel, orders: ShopOrderModel) {
    // Keyed on tradeNo, so each new order starts at id 0 until the effect below picks a real
    // method; the choice also survives configuration changes.
    val methodId = rememberSaveable(orders.tradeNo) { mutableIntStateOf(0) }
    val methods = orders.methods
    // Falls back to the first method when the selected id is not in the list
    LaunchedEffect(methods) { val first = methods.firstOrNull(); if (methods.none { it.optInt("id") == methodId.intValue }) methodId.intValue = first?.optInt("id") ?: 0 }
    val detail = orders.orderDetail
    val pending = orders.status == 0
    // Only an explicit total of 0 counts as free: a missing amount reads as -1 and a null detail
    // gives null, so neither is free.
    val free = detail?.optLong("total_amount", -1L) == 0L
    // Free orders skip the method check; paid orders need the selected id to match one of the
    // listed methods.
    val canPay = pending && detail != null && (free || methods.any { it.optInt("id") == methodId.intValue })
    AlertDialog(onDismissRequest = { if (!orders.busy) orders.dismissOrder() }, title = { Text("收银台") }, text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each period label accepts two key spellings, and unknown keys are shown raw. For
        // example, total_amount 1990 displays as "应付 ¥ 19.90".
        SelectionContainer { Text("订单号\n${orders.tradeNo}", fontSize = 13.sp) }; detail?.let { val plan = it.optJSONObject("plan"); Text(plan?.optString("name") ?: "订阅套餐"); val period = when (it.optString("period")) { "month_price", "monthly" -> "月付"; "quarterly", "quarter_price" -> "季付"; "year_price", "yearly" -> "年付"; else -> it.optString("period") }; Text(period); Text("应付 ¥ ${String.format(Locale.CHINA, "%.2f", it.optLong("total_amount") / 100.0)}") }
        // Statuses outside 0 to 4, such as before the order has loaded, show the loading text.
        Text(when (orders.status) { 0 -> "待支付"; 1 -> "支付已确认，套餐开通中"; 2 -> "订单已取消"; 3 -> "订单已完成"; 4 -> "订单已折抵"; else -> "正在读取订单" })
        if (orders.busy || orders.checking) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Radio rows appear only when there are several methods; a single method is already
        // selected by the fallback effect. For example, a 0.6 percent fee with a fixed fee of 100
        // shows "手续费 0.6% + ¥ 1.00".
        if (pending && detail != null && !free && !orders.busy && methods.isEmpty()) Text("暂无可用支付方式，请稍后重试"); if (canPay && !free) { if (methods.size > 1) methods.forEach { item -> val id = item.getInt("id"); Row(Modifier.fillMaxWidth().selectable(selected = methodId.intValue == id, enabled = !orders.busy && !orders.checking, role = Role.RadioButton, onClick = { methodId.intValue = id }).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) { RadioButton(methodId.intValue == id, null); Text(item.optString("name", "支付方式"), Modifier.padding(start = 8.dp)) } }; val selected = methods.firstOrNull { it.optInt("id") == methodId.intValue }; if (selected != null && (selected.optLong("handling_fee_fixed") > 0 || selected.optDouble("handling_fee_percent", 0.0) > 0.0)) { Text("手续费 ${selected.optDouble("handling_fee_percent", 0.0)}% + ¥ ${String.format(Locale.CHINA, "%.2f", selected.optLong("handling_fee_fixed") / 100.0)}", fontSize = 12.sp) }; Text("如果无法打开支付页面，请关闭VPN或切换网络。", fontSize = 12.sp) }
        orders.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Refresh is offered only when the detail or the methods are missing, and its click does
        // nothing if the account has no token.
        Row(verticalAlignment = Alignment.Top) { TextButton(onClick = { orders.checkStatus(account) }, enabled = !orders.busy && !orders.checking) { Text("检查支付结果", maxLines = 1, softWrap = false) }; if (detail == null || methods.isEmpty()) TextButton(onClick = { orders.openOrder(account.token ?: return@TextButton) }, enabled = !orders.busy) { Text("刷新" ) } }
    } }, confirmButton = { if (pending || detail == null) TextButton(onClick = { orders.checkout(account, methodId.intValue) }, enabled = canPay && !orders.busy && !orders.checking) { Text(if (orders.busy) "正在结算…" else if (free) "确认开通" else "前往收银台") } }, dismissButton = { TextButton(onClick = orders::dismissOrder, enabled = !orders.busy) { Text("关闭") } })
}
