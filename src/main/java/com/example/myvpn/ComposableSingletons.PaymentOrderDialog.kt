/*
 * Provides the payment dialog's title and three button labels as composable lambdas, with RowScope
 * receivers for the buttons and the default Text style throughout.
 */
package com.example.myvpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val paymentCheckResultButtonText: @Composable (RowScope.() -> Unit) = {
    Text("查询支付结果")
}
internal val paymentTitleText: @Composable (() -> Unit) = {
    Text("订单支付")
}
internal val paymentReloadButtonText: @Composable (RowScope.() -> Unit) = {
    Text("重新加载")
}
internal val paymentCloseButtonText: @Composable (RowScope.() -> Unit) = {
    Text("关闭")
}
