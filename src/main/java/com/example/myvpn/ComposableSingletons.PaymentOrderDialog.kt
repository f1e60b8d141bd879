package com.example.myvpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These capture nothing, so each is one shared instance reused wherever the dialog places it.
 */
internal val lambda_1114237228: @Composable (RowScope.() -> Unit) = {
    Text("查询支付结果")
}
internal val `lambda_-1431953004`: @Composable (() -> Unit) = {
    Text("订单支付")
}
internal val lambda_1089181319: @Composable (RowScope.() -> Unit) = {
    Text("重新加载")
}
internal val `lambda_-1761673905`: @Composable (RowScope.() -> Unit) = {
    Text("关闭")
}
